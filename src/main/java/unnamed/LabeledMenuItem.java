package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabeledMenuItem extends TabPane {

	  public String primaryText = null;
	  
	  public String secondaryText = null;
	  
	  public static int[][] tabWidths = (int[][]) null;
	  public static int[][] tabHeights = (int[][]) null;
	  
	  public static int textMargin = 4;
	  
	  public static Font font = Font.getFont(0, 0, 8);

	  public LabeledMenuItem(Object paramObject, Menu paramMenu){
	    super(paramObject, paramMenu);
	    }
	  
	  public final void setText(String paramString){
	    this.primaryText = Utils.stripAllQuotes(paramString);
	    this.secondaryText = Utils.stripQuotesPrefix(paramString);
	    }
	  
	  public final void updateLayout(){
	    if ((tabWidths == null) || (tabHeights == null)){
	      int i;
	      int j = (i = MainCanvas.instance.canvasWidth);
	      int k = (int)(font.getHeight() * 1.25D);
	      tabWidths = new int[][]{{0, 0}, { j, i }, { j, i }, {j, i }};
	      tabHeights = new int[][]{{0, 0}, { k,k }, {k,k}, {k,k }};
	    }
	  }
	  
	  public final int getTabWidth(){
	    return tabWidths[super.state][style];
	    }
	  
	  public final int getTabHeight(){
	    return tabHeights[super.state][style];
	    }
	  
	  public final void paint(Graphics paramGraphics){
	    paramGraphics.setFont(font);
	    if (super.state == 2){
	    	paramGraphics.setColor(16770470);
	    	paramGraphics.fillRoundRect(0, 0, super.strip.width, this.height, this.height / 2, this.height / 2);
	    	}
	    if (primaryText != null){
	    	paramGraphics.setColor(0);
	    	int i = 0;
			if (secondaryText != null)
	    		i = font.stringWidth(secondaryText);
			paramGraphics.drawString(primaryText, textMargin + i, this.height, Graphics.LEFT | Graphics.BOTTOM);
	    	}
	    if (secondaryText != null){
	    	paramGraphics.setColor(16770470);
	    	paramGraphics.drawString(secondaryText, textMargin, this.height, Graphics.LEFT | Graphics.BOTTOM);
	        }
	    }
	}
