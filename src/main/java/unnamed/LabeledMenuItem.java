/*
 * A menu row that shows a text split by Utils into primary and secondary parts. The secondary part
 * is drawn first in the highlight color, and the primary part follows it. The shared size tables
 * are filled once from the canvas width and 1.25 times the font height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabeledMenuItem extends TabPane {

	  public String primaryText = null;
	  
	  public String secondaryText = null;
	  
	  public static int[][] tabWidths = null;
	  public static int[][] tabHeights = null;
	  
	  public static int textMargin = 4;
	  
	  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	  public LabeledMenuItem(Object text, Menu menu){
	    super(text, menu);
	    }
	  
	  /**
	   * Both parts come from the same string, so calling setText again replaces both of them.
	   */
	  public final void setText(String text){
	    this.primaryText = Utils.stripAllQuotes(text);
	    this.secondaryText = Utils.stripQuotesPrefix(text);
	    }
	  
	  public final void updateLayout(){
	    if ((tabWidths == null) || (tabHeights == null)){
	      int width = MainCanvas.instance.canvasWidth;
	      int height = (int)(font.getHeight() * 1.25D);
	      // Indexed as [state][style]. Row 0 is zero, so the row takes no space in state 0, and
	      // every row spans the full canvas width.
	      tabWidths = new int[][]{{0, 0}, { width, width }, { width, width }, {width, width }};
	      tabHeights = new int[][]{{0, 0}, { height,height }, {height,height}, {height,height }};
	    }
	  }
	  
	  public final int getTabWidth(){
	    return tabWidths[super.state][style];
	    }
	  
	  public final int getTabHeight(){
	    return tabHeights[super.state][style];
	    }
	  
	  public final void paint(Graphics g){
	    g.setFont(font);
	    // A row in state 2 gets a rounded fill across the strip width, with corner arcs half the
	    // row height.
	    if (super.state == 2){
	    	g.setColor(16770470);
	    	g.fillRoundRect(0, 0, super.strip.width, this.height, this.height / 2, this.height / 2);
	    	}
	    if (primaryText != null){
	    	g.setColor(0);
	    	int indent = 0;
			// The primary text starts after the secondary text; a secondary width of 30 puts the
			// primary text at x 34.
			if (secondaryText != null)
	    		indent = font.stringWidth(secondaryText);
			g.drawString(primaryText, textMargin + indent, this.height, Graphics.LEFT | Graphics.BOTTOM);
	    	}
	    if (secondaryText != null){
	    	g.setColor(16770470);
	    	g.drawString(secondaryText, textMargin, this.height, Graphics.LEFT | Graphics.BOTTOM);
	        }
	    }
	}
