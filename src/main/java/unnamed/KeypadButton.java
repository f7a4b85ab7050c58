package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeypadButton extends TabPane {
	  
	  public Command command;
	  
	  public int index = -1;
	  
	  public static int[][] tabWidths = (int[][]) null;
	  public static int[][] tabHeights = (int[][]) null;
	  
	  public static Font font = Font.getFont(0, 0, 8);
	  
	  public static Image[] icons = new Image[12];
	  
	  public static int[] slots = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	  
	  private static boolean iconsLoaded = false;

	  private static int maxIconWidth;

	  public KeypadButton(Object paramObject, Menu paramMenu, int paramInt) {
	    super(paramObject, paramMenu);
	    if ((paramInt >= 0) && (paramInt <= 9)){
	      this.index = paramInt;
	      slots[index] = ((VectorList)((Menu)super.strip).dataModel).indexOf(paramObject);
	      }
	    if (!iconsLoaded) {
	      loadIcons();
	      }
	    }
	  
	  public final void updateLayout() {
	    if ((tabWidths == null) || (tabHeights == null)) {
	      int i = super.strip.width;
	      int j = i;
	      int k = (int)(font.getHeight() * 1.25D);
	      tabWidths = new int[][]{ { 0, 0 }, { j, i }, { j, i }, { j, i } };
	      tabHeights = new int[][]{ {0, 0}, {k,k},{k,k },{k,k }};
	    }
	  }
	  
	  public final int getTabWidth() {
	    return tabWidths[super.state][style ];
	    }
	  
	  public final int getTabHeight() {
	    return tabHeights[super.state][style];
	    }
	  
	  public final void paint(Graphics paramGraphics) {
	    paramGraphics.setFont(font);
	    if (super.state == 2) {
	      paramGraphics.setColor(13886888);
	      paramGraphics.fillRoundRect(0, 0, super.strip.width, this.height, this.height / 2, this.height / 2);
	      }
	    paramGraphics.setColor(0);
	    paramGraphics.drawString(command.getLabel(), maxIconWidth, getTabHeight(), Graphics.LEFT | Graphics.BOTTOM);
	    Image localImage;
	    if ((index != -1) && ((localImage = icons[index]) != null))
	      paramGraphics.drawImage(localImage, 2, getTabHeight() / 2, 0x2 | 0x4);
	    }
	    
	  private static void loadIcons(){
	    int i;
	    for (i = 0; i < 7; i++){
	      Image localImage1 = ZTMBMIDlet.image(i + "_button.png");
	      icons[i] = localImage1;
	      maxIconWidth = Math.max( localImage1.getWidth(), maxIconWidth);
	      }
	    Image localImage2 = ZTMBMIDlet.image("numberkey_pound.png");
	    icons[11] = localImage2;
	    maxIconWidth = Math.max( localImage2.getWidth(), maxIconWidth);
	    iconsLoaded = true;
	    maxIconWidth += 4;
	    }
	}
