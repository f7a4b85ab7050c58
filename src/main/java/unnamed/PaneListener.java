/*
 * Callbacks a pane uses to report strip actions and paint a strip's page.
 */
package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public interface PaneListener
	extends CommandListener
{
	void onAction(Menu strip, TabPane pane, Object object2);
	void paintPage(Menu strip, Graphics g);
}
