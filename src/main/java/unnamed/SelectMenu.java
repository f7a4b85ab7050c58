/*
 * Draws a vertical, wrapping pop-up list of strings over a BaseScreen and sizes it to fit. On
 * Cancel the owner gets control back through onShow; on Select or Fire it receives the chosen
 * string through onMessage. setDataModel needs the owner already sized, since the bounds come from
 * the owner's height and width. Until then the menu spans the canvas width with zero height.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SelectMenu extends Menu
{

    public BaseScreen owner;

    public static Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
    public static Command selectCommand = new Command("Select", Command.SCREEN, 0);

    public int padding = 2; // border padding on each side

   /**
    * Shared by all instances; paddingY is half of this, a quarter of the keypad font's line
    * height.
    */
   private static final int halfLineHeight = KeypadButton.font.getHeight() / 2;

    public Font boldFont = ZTMBMIDlet.FONT_BOLD;

    public SelectMenu(String label, PaneListener listener, BaseScreen screen)
    {
        super(listener);

        // do we need animation
        super.animate = false;

        super.orientation = 1;


        this.owner = screen;


        super.circular = true;
        super.commands = new Command[]{cancelCommand, selectCommand};
        super.paddingX = 0;
        super.paddingY = halfLineHeight / 2;
        // Zero height here; setDataModel sets the real bounds once a model with items arrives.
        this.setBounds(padding, 0, MainCanvas.instance.canvasWidth - padding * 2, 0);
    }

    public final TabPane createItem(Object data)
    {
        LabeledMenuItem item = new LabeledMenuItem(data, this);
        return item;
    }

    public final void commandAction(Command c, Displayable d)
    {
        // trap cancel/select commands and cause them to close the menu
        if (c == cancelCommand)
        {
            // return to prev screen
            owner.onShow();

        } else if (c == selectCommand)
        {
            openSelected();

        } else
        {
            super.commandAction(c, d);
        }
    }

    public final boolean keyPressed(int keyCode, int action)
    {
        // UP and DOWN move the selection, with wrap-around since circular is set; LEFT and RIGHT
        // are consumed so they do nothing; any other action returns false for the caller to
        // handle.
        switch (action)
        {
            // scroll back and return true
            case Canvas.UP:
                selectPrevious();
                return true;

            // don't care
            case Canvas.LEFT:
            case Canvas.RIGHT:
                return true;

            // scroll forward and return true
            case Canvas.DOWN:
                selectNext();
                return true;

            // open the selected item
            case Canvas.FIRE:
                openSelected();
                return true;

            default:
                return false;
        }
    }

    private void openSelected()
    {
        // get the selected item and open it
        String selectedItem = (String) getSelectedData();
        // The data model must hold Strings for the cast; the owner decides what the choice does.
        owner.onMessage(selectedItem);
    }

    public final void paintMenu(Graphics g)
    {
        // draw the background
        MainCanvas.instance.tileBackground(g, null);
        // The canvas background is tiled first, then this menu's own area is filled and later
        // outlined.
        g.setColor(0xF9A260);
        g.fillRect(0, 0, this.width, this.height);

        // menu items are drawn in the bold font
        g.setFont(boldFont);

        g.setColor(0);
        super.paintMenu(g);


        g.setColor(0xDE7126);
        // Using width - 1 and height - 1 keeps the one-pixel outline inside the bounds.
        g.drawRect(0, 0, this.width - 1, this.height - 1);

    }

    public final void setDataModel(ItemList model)
    {
        super.setDataModel(model);



        // Only a non-empty VectorList resizes the menu; other models keep the current bounds.
        if (model instanceof VectorList && model.size() > 0)
        {
            // compute the bounds of this menu as a function or the contents
            int menuHeight = LabeledMenuItem.tabHeights[1][1] * (model.size() - 1) + LabeledMenuItem.tabHeights[2][1] + halfLineHeight;
            int menuWidth = 0;


            for (int i = 0; i < model.size(); i++)
            {
                String s = (String) model.getItem(i);
                menuWidth = Math.max(menuWidth, LabeledMenuItem.font.stringWidth(s));
            }


            if (menuHeight > owner.height)
            {
                // Turns animation on when the content is taller than the owner; the height is then
                // clamped to leave padding above and below.
                super.animate = true;
            }

            menuHeight = Math.min(owner.height - 2 * padding, menuHeight);

            // Sits at mid-screen unless that would run past the bottom: with owner height 200,
            // padding 2 and menu height 92, min(106, 100) gives 100; with menu height 150 it gives
            // 48.
            int menuY = Math.min(owner.height - menuHeight - padding, owner.height / 2);



            // now we can center ourselves
            this.setBounds(padding, menuY, owner.width - 2 * padding, menuHeight);
        }
    }
}
