/*
 * Base for tabs whose size is looked up from state and style: changing either recomputes bounds
 * through the subclass's getTabWidth and getTabHeight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TabPane
	extends UiComponent
{
	public int state;
	public int style;
	public Object data;
	public Menu strip;

	public TabPane(Object data, Menu strip)
	{
		this.state = 0;
		this.style = 0;
		this.data = data;
		this.strip = strip;
		// Runs before subclass fields are initialized, so updateLayout must not rely on them.
		updateLayout();
	}

	public final int getType() { return 0; }

	public void setState(int state)
	{
		this.state = state;
		this.setBounds(super.posX, super.posY, getTabWidth(), getTabHeight());
	}

	public final void setStyle(int style)
	{
		this.style = style;
		this.setBounds(super.posX, super.posY, getTabWidth(), getTabHeight());
	}

	public abstract void paint(Graphics g);
	public abstract void updateLayout();
	public abstract int getTabHeight();
	public abstract int getTabWidth();
}
