package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TabPane
	extends UiComponent
{
	public int tabIndex;
	public int itemIndex;
	public Object data;
	public Menu strip;

	public TabPane(Object data, Menu strip)
	{
		this.tabIndex = 0;
		this.itemIndex = 0;
		this.data = data;
		this.strip = strip;
		updateLayout();
	}

	public final int getType() { return 0; }

	public void setTabIndex(int tabIndex)
	{
		this.tabIndex = tabIndex;
		this.setBounds(super.posX, super.posY, getTabWidth(), getTabHeight());
	}

	public final void setItemIndex(int itemIndex)
	{
		this.itemIndex = itemIndex;
		this.setBounds(super.posX, super.posY, getTabWidth(), getTabHeight());
	}

	public abstract void paint(Graphics g);
	public abstract void updateLayout();
	public abstract int getTabHeight();
	public abstract int getTabWidth();
}
