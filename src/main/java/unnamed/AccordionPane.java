/*
 * Paints one collapsible channel tab: a header band with the channel title, and below it a
 * ChannelStrip, an empty-list message or a loading percentage. Tab sizes come from static tables
 * shared by all panes, indexed by state and style and built lazily from font heights and thumbnail
 * sizes. Changing the state resizes the pane and repositions the strip, with state 2 giving the
 * tall selected layout. Strip actions record the channel title, then go to the listener.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AccordionPane
	extends TabPane
	implements PaneListener
{
	/**
	 * Indexed [state][style]; null until computeLayout fills them, and reset nulls them so they
	 * are rebuilt from the current fonts and canvas width.
	 */
	public static int[][] tabWidths = null;
	public static int[][] tabHeights = null;

	public static Image headerImage = null;

	public static Font plainFont = ZTMBMIDlet.FONT_PLAIN;
	public static Font boldFont = ZTMBMIDlet.FONT_BOLD;

	public PaneListener listener;
	public ChannelStrip channelStrip;
	public String title;

	/**
	 * The super constructor already calls updateLayout, so tabWidths exists when loadHeader reads
	 * tabWidths[2][1]; setState and setStyle then reapply the inherited values once channelStrip
	 * exists, giving it bounds.
	 */
	public AccordionPane(Object data, Menu strip, PaneListener listener)
	{
		super(data, strip);
		if (headerImage == null) loadHeader();
		this.listener = listener;
		channelStrip = new ChannelStrip(this);
		setState(super.state);
		this.setStyle(super.style);
		this.addChild(channelStrip);
	}

	/**
	 * The header image is cleared here but only reloaded by the next constructor.
	 */
	public static void reset()
	{
		ThumbnailItem.reset();
		tabWidths = null;
		tabHeights = null;
		clearHeader();
		computeLayout();
	}

	private static void clearHeader()
	{
		headerImage = null;
	}

	public void updateLayout() { computeLayout(); }

	public int getSelectedIndex()
	{
		return channelStrip.getSelectedIndex();
	}

	private static void computeLayout()
	{
		if (tabWidths == null || tabHeights == null)
		{
			final int normalHeight = plainFont.getHeight();
			final int titleHeight = boldFont.getHeight();
			final int selectedItemHeight = titleHeight + ThumbnailItem.getSelectedSize();
			final int unselectedItemHeight = normalHeight + ThumbnailItem.getUnselectedSize() + 4;

			// indices: [state][style]
			final int canvasWidth = MainCanvas.instance.canvasWidth;
			tabWidths = new int[][]{
				{0, 0},
				{canvasWidth, canvasWidth},
				{canvasWidth, canvasWidth},
				{canvasWidth, canvasWidth},
			};
			// State 0 is zero-sized, state 1 is plain title plus small thumbnails plus 4, state 2
			// is bold title plus large thumbnails, and state 3 is title-only in style 0.
			tabHeights = new int[][]{
				{0, 0},
				{unselectedItemHeight, unselectedItemHeight},
				{selectedItemHeight, selectedItemHeight},
				{titleHeight, selectedItemHeight},
			};
		}
	}

	public int getTabWidth()
	{
		if (tabWidths == null) updateLayout();
		return tabWidths[super.state][super.style];
	}

	public int getTabHeight()
	{
		if (tabHeights == null) updateLayout();
		return tabHeights[super.state][super.style];
	}

	public static int getUnselectedSize()
	{
		if (tabHeights == null) computeLayout();
		return tabHeights[1][1];
	}

	private static void loadHeader()
	{
		Image img = ZTMBMIDlet.image("accord_select_header.png");
		headerImage = Utils.scaleImage(img, tabWidths[2][1], boldFont.getHeight());
	}

	/**
	 * The strip is inset 4 on each side, so its width is the pane width minus 8; state 2 puts it
	 * below the bold title, other states below the plain title plus 2.
	 */
	public void setState(final int state)
	{
		if (state == 2)
		{
			channelStrip.setItemStyle(1);
			channelStrip.setBounds(
				super.posX + 4,
				super.posY + boldFont.getHeight(),
				super.width - 8,
				ThumbnailItem.getSelectedSize());
		}
		else
		{
			channelStrip.setItemStyle(0);
			channelStrip.setBounds(
				super.posX + 4,
				super.posY + plainFont.getHeight() + 2,
				super.width - 8,
				ThumbnailItem.getUnselectedSize());
		}
		channelStrip.setMode(state);
		super.setState(state);
	}

	public void onAction(Menu strip, TabPane tabbedPane, Object channelObj)
	{
		// The title changes only when the strip's model is a Channel, but the listener is always
		// called.
		if (strip.hasDataModel() && strip.dataModel instanceof Channel)
		{
			Channel ch = (Channel)strip.dataModel;
			title = ch.title;
		}
		listener.onAction(strip, tabbedPane, channelObj);
	}

	// paint proxy
	public void paintPage(Menu strip, Graphics g)
	{
		// translate whenever this pane's strip is painted
		if (strip == channelStrip)
		{
			// Subtracting the current translation makes the net origin equal the pane position,
			// e.g. posX 10 under translate 4 shifts by 6.
			g.translate(super.posX - g.getTranslateX(), super.posY - g.getTranslateY());
			g.setClip(0, 0, super.width, super.height);
			DebugLog.log("onPaintAnim: m_width, m_height: " +
				super.width + ", " + super.height, 12, DebugLog.CAT_MENU);
			paintHeader(g);
			// Leaves origin and clip at the strip so its own drawing stays inside it.
			g.translate(channelStrip.posX - g.getTranslateX(), channelStrip.posY - g.getTranslateY());
			g.setClip(0, 0, channelStrip.width, channelStrip.height);
		}
	}

	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
	}

	private void paintHeader(Graphics g)
	{
		// header
		Font headerFont = null;
		if (super.state == 2)
		{
			headerFont = boldFont;
			g.setColor(0xfecf8e);
			g.fillRect(0, 0, getTabWidth(), getTabHeight());
			g.setColor(0xfea62a);
			g.drawRect(0, 0, getTabWidth(), headerFont.getHeight());
			g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			headerFont = plainFont;
			g.setColor(0xffffff);
			g.fillRect(0, 0, getTabWidth(), getTabHeight());
			g.setColor(0xe0e0e0);
			g.drawRect(0, 0, getTabWidth(), headerFont.getHeight());
		}
		if (title != null)
		{
			g.setColor(0x000000);
			g.setFont(headerFont);
			// Anchoring the bottom at one font height keeps the text inside the header band,
			// indented 4 like the strip.
			g.drawString(title, 4, headerFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public void paint(Graphics g)
	{
		paintHeader(g);
		Font font = plainFont;
		g.setFont(font);
		g.setColor(0x545454);

		// paint channelStrip
		Channel channel = (Channel)super.data;
		if (channelStrip.hasDataModel() && channelStrip.hasNoChildren())
		{
			channelStrip.rebuildItems();
		}
		// Offsets are relative to the pane, so g must already be at the pane origin.
		g.translate(channelStrip.posX - super.posX, channelStrip.posY - super.posY);
		g.clipRect(0, 0, channelStrip.width, channelStrip.height);
		if (channelStrip.hasDataModel() && channelStrip.dataModel.size() == 0)
		{
			// the strip has no items
			String text = channel.emptyMessage;
			if (text == null) text = "No Images Available";
			// Wrapped lines start at the vertical middle and step down one font height each.
			TextWrapper tw = new TextWrapper(font, text, channelStrip.width - 4);
			int x = channelStrip.width / 2;
			int y = channelStrip.height / 2;
			while (tw.hasMoreElements())
			{
				tw.drawWrapped(g, x, y, font, Graphics.BOTTOM | Graphics.HCENTER);
				y += font.getHeight();
			}
		}
		else if (channelStrip.hasDataModel() && !channelStrip.hasNoChildren())
		{
			// channelStrip is loaded, so paint it
			channelStrip.paint(g);
		}
		else paintLoading(g);

		// translate coordinates back to standard state
		g.translate(super.posX - g.getTranslateX(), super.posY - g.getTranslateY());
		g.setClip(0, 0, super.width, super.height);
	}

	private void paintLoading(Graphics g)
	{
		String loadPrefix = "";
		Channel channel = (Channel)super.data;
		if (channel.pageSize > 0)
		{
			// For example, page 3 of 4 shows Loading...75%; a zero pageSize or a result outside 0
			// to 100 shows plain Loading...
			int loadPercent = (int)(100.0 * channel.pageNumber / channel.pageSize);
			if (loadPercent >= 0 && loadPercent <= 100)
			{
				loadPrefix = loadPercent + "%";
			}
		}
		String loadingText = "Loading...";
		g.drawString(loadingText + loadPrefix, channelStrip.width / 2, channelStrip.height / 2,
			Graphics.BASELINE | Graphics.HCENTER);
	}
}
