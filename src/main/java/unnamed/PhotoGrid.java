/*
 * Lays out one AccordionPane per data source, with a ChannelIndex as the data model. The TextPanel
 * overlay shows the index's header lines and is painted only while the first item is selected.
 * Selecting or scrolling tells the affected accordions' channel strips to refresh or reselect.
 * loadVisibleItems resets channels outside the firstIndex..lastIndex window and asks every child
 * strip to recycle its items.
 */
package unnamed;

import com.yahoo.zonetag.browser.data.ChannelIndex;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class PhotoGrid extends Menu {
	
	/*****   text overlay   *****/
	
	public TextPanel overlay;
	
	/***** constructor *****/
	
	public PhotoGrid(PaneListener listener) {
		super(listener);
		
		this.visibleRange = 2;
		this.animate = true;
		this.orientation = 1;
		
		this.resetOffsets();
		
		this.overlay = new TextPanel();
		// The overlay takes the grid's position and width at construction time, with its own panel
		// height.
		this.overlay.setBounds(this.posX, this.posY, this.width, this.overlay.height);
	}
	
	/***** overrides *****/
	
	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// The row padding is re-read on every resize, so it always equals the collapsed accordion
		// size.
		this.paddingY = AccordionPane.getUnselectedSize();
	}
	
	public final TabPane createItem(Object dataSource) {
		return new AccordionPane(dataSource, this, this.listener);
	}
	
	private String[] getHeaderLines() {
		if (this.hasDataModel()) {
			// The model is assumed to be a ChannelIndex; its values array becomes the overlay's
			// text lines.
			return ((ChannelIndex) this.dataModel).values;
		}
		return null;
	}
	
	public final boolean selectItem(int index, boolean focused) {
		boolean result = false;
		// The current strip is refreshed only when the base Menu accepted the new selection.
		if (result = super.selectItem(index, focused)) {
			this.updateCurrentItem();
		}
		return result;
	}
	
	private void updateCurrentItem() {
		AccordionPane acc = (AccordionPane) this.getSelectedItem();
		if (acc != null && acc.channelStrip != null) {
			acc.channelStrip.refreshFromLastAction();
		}
	}
	
	public final void updateCurrentOffset(int offset) {
		super.updateCurrentOffset(offset);
		
		AccordionPane item = (AccordionPane) this.getItemAt(offset - this.getSelectedIndex());
		AccordionPane item2 = (AccordionPane) this.getSelectedItem();
							
		// The item at the given offset, taken relative to the selected index, and the selected
		// item itself both reselect their strip's current entry.
		if (item != null && item.channelStrip != null) item.channelStrip.reselectCurrent();
		if (item2 != null && item2.channelStrip != null) item2.channelStrip.reselectCurrent();
	}
	
	public final void loadVisibleItems() {
		// recycle images from items that are offscreen
		ChannelIndex channels = (ChannelIndex) this.dataModel;
		if (channels == null) {
			return;
		}
		
		Channel channel;
		for (int i = 0; i < channels.size(); ++i) {
			// With firstIndex 3 and lastIndex 5, channels 0–2 and 6 onward are reset, which
			// releases images from rows that are off screen.
			if (i < this.firstIndex || i > this.lastIndex) {
				if ((channel = (Channel) channels.getItem(i)) != null) {
					channel.reset();
				}
			}
		}
		
		if (this.children == null) {
			return;
		}

		ChannelStrip strp;
		AccordionPane acc;
		AppModel.getInstance();
		
		strp = null;
		for (Enumeration p = this.children.elements(); p.hasMoreElements();) {
			if ((acc = (AccordionPane) p.nextElement()) != null) {
				strp = acc.channelStrip;
			}
			// Every child accordion's strip recycles its items, including the visible ones.
			if (strp != null) {
				strp.recycleItems();
			}
		}
	}
	
	public final void paintMenu(Graphics g) {
		if (this.getSelectedAbsoluteIndex() == 0 && overlay != null) {
			// The overlay is drawn before the menu, so menu items paint on top of it.
			this.overlay.paint(g);
		}
		super.paintMenu(g);
	}
	
	public final void setDataModel(ItemList model) {
		super.setDataModel(model);
		// The overlay lines follow each model change and become null when no model is set.
		this.overlay.lines = this.getHeaderLines();
	}
}
