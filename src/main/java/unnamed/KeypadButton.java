/*
 * A menu tab that labels a command and shows a digit-key icon beside it. The constructor records
 * in slots where the command sits in the strip's list, and the icons are loaded once for all
 * instances. The size tables are also shared and filled on the first updateLayout. paint
 * highlights the tab in state 2, draws the label past the widest icon, and draws the icon at the
 * left.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeypadButton extends TabPane {
	  
	  public Command command;
	  
	  public int index = -1;
	  
	  /**
	   * Indexed as [state][style]. Row 0 is all zero, so a tab takes no space in state 0, while
	   * rows 1 to 3 share one size.
	   */
	  public static int[][] tabWidths = null;
	  public static int[][] tabHeights = null;
	  
	  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	  
	  public static Image[] icons = new Image[12];
	  
	  /**
	   * slots[d] holds the list index of the command bound to digit d, or -1 when no button has
	   * that digit.
	   */
	  public static int[] slots = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	  
	  private static boolean iconsLoaded = false;

	  private static int maxIconWidth;

	  public KeypadButton(Object command, Menu menu, int digit) {
	    super(command, menu);
	    if ((digit >= 0) && (digit <= 9)){
	      this.index = digit;
	      // The cast requires the strip's dataModel to be a VectorList.
	      slots[index] = ((VectorList)super.strip.dataModel).indexOf(command);
	      }
	    if (!iconsLoaded) {
	      loadIcons();
	      }
	    }
	  
	  public final void updateLayout() {
	    // Computed only once, so the strip width of the first button to lay out fixes the width of
	    // every later button.
	    if ((tabWidths == null) || (tabHeights == null)) {
	      int width = super.strip.width;
	      // For example, a font height of 16 gives a tab height of 20.
	      int height = (int)(font.getHeight() * 1.25D);
	      tabWidths = new int[][]{ { 0, 0 }, { width, width }, { width, width }, { width, width } };
	      tabHeights = new int[][]{ {0, 0}, {height,height},{height,height },{height,height }};
	    }
	  }
	  
	  public final int getTabWidth() {
	    return tabWidths[super.state][style ];
	    }
	  
	  public final int getTabHeight() {
	    return tabHeights[super.state][style];
	    }
	  
	  public final void paint(Graphics g) {
	    g.setFont(font);
	    if (super.state == 2) {
	      g.setColor(13886888);
	      g.fillRoundRect(0, 0, super.strip.width, this.height, this.height / 2, this.height / 2);
	      }
	    g.setColor(0);
	    // The label's left edge sits at maxIconWidth and its bottom at the tab height, which keeps
	    // the text clear of the icon column.
	    g.drawString(command.getLabel(), maxIconWidth, getTabHeight(), Graphics.LEFT | Graphics.BOTTOM);
	    Image icon;
	    // Digits 7 to 9 have no icon loaded, so those buttons draw only the label.
	    if ((index != -1) && ((icon = icons[index]) != null))
	      g.drawImage(icon, 2, getTabHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
	    }
	    
	  /**
	   * Loads icons 0 to 6 and the pound key, then adds a 4-pixel gap to the widest icon; a widest
	   * icon of 20 puts labels at x 24.
	   */
	  private static void loadIcons(){
	    for (int i = 0; i < 7; i++){
	      Image icon = ZTMBMIDlet.image(i + "_button.png");
	      icons[i] = icon;
	      maxIconWidth = Math.max( icon.getWidth(), maxIconWidth);
	      }
	    Image pound = ZTMBMIDlet.image("numberkey_pound.png");
	    icons[11] = pound;
	    maxIconWidth = Math.max( pound.getWidth(), maxIconWidth);
	    iconsLoaded = true;
	    maxIconWidth += 4;
	    }
	}
