/*
 * Shows a vertical, wrap-around list of commands as a popup above the command bar, with a digit
 * shortcut on each row. The owning SkinMenuBar passes the command list in through setDataModel,
 * which sizes and positions the popup to fit it. A digit key, FIRE or the Select command picks a
 * row, closes the popup through the owner and forwards the chosen command to it. Cancel only
 * closes the popup.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** Modal-like menu showing a set of command choices. May be canceled. */
public final class ChoiceScreen extends Menu
{
    /**
     * Shared by all instances; commandAction compares against these exact objects by identity.
     */
    public static Command cancelCommand = new Command("Cancel", Command.CANCEL, 0), selectCommand = new Command("Select", Command.SCREEN, 0);
    private SkinMenuBar parent;
    /**
     * Half a button-font line. A quarter line becomes the vertical padding, and a half line is
     * added to the popup's computed height.
     */
    private static final int halfHeight = KeypadButton.font.getHeight() / 2;

    public ChoiceScreen(PaneListener listener)
    {
        super(listener);
        animate = false;
        commands = new Command[] { cancelCommand, selectCommand };
        // The listener must be a SkinMenuBar or this cast throws; it is the target for closing the
        // popup and dispatching commands.
        parent = (SkinMenuBar) listener;
        circular = true;
        paddingX = 0;
        paddingY = halfHeight / 2;
        // Spans the canvas width less 2 pixels on each side; top and height stay 0 until
        // setDataModel places the popup.
        setBounds(2, 0, MainCanvas.instance.canvasWidth - 4, 0);
    }

    public final TabPane createItem(Object item)
    {
        int itemNum = 0; // keyboard shortcut symbol displayed on screen and associated with the item
        // The exit command always gets shortcut 0. Any other command gets its 1-based list
        // position, so the third command shows 3.
        if (((Command) item).getLabel().equals(ChannelListPanel.getExitLabel()))
            itemNum = 0;
        else
            itemNum = ((VectorList) dataModel).indexOf(item) + 1;
        return new KeypadButton(item, this, itemNum);
    }

    public final boolean keyPressed(int keyCode, int gameAction)
    {
        // Digit keys go through KeypadButton.slots to find a list index. Any other positive key
        // code returns false here, so only non-positive codes reach the game-action switch.
        int digit = Utils.digitValue(keyCode);
        if (digit != -1 && digit <= 9)
            return selectIndex(KeypadButton.slots[digit]);
        else if (keyCode > 0) // ignore text characters
            return false;

        switch (gameAction)
        {
        case Canvas.UP:
            selectPrevious();
            return true;
        case Canvas.DOWN:
            selectNext();
            return true;
        case Canvas.FIRE:
            return selectCurrent();
        // Left and right are consumed without moving the selection.
        case Canvas.LEFT:
        case Canvas.RIGHT:
            return true;
        default:
            return false;
        }
    }

    private boolean selectCurrent()
    {
        return selectIndex(getSelectedAbsoluteIndex());
    }

    private boolean selectIndex(int index)
    {
        // An out-of-range index, such as a digit with no matching row, returns false so the key
        // stays unhandled.
        if (index > -1 && index < dataModel.size())
        {
            MainCanvas.instance.showBusy();
            // The popup is closed before the command is dispatched, and the busy dialog is hidden
            // only after dispatch returns.
            parent.closeOptions();
            Command command = (Command) dataModel.getItem(index);
            parent.dispatchCommand(command);

            MainCanvas.instance.hideDialog();
            return true;
        }
        else
            return false;
    }

    public final void commandAction(Command command, Displayable disp)
    {
        if (command == cancelCommand)
            parent.closeOptions();
        else if (command == selectCommand)
            selectCurrent();
        else
            super.commandAction(command, disp);
    }

    public final void setDataModel(ItemList newDataModel)
    {
        super.setDataModel(newDataModel);
        MainCanvas canvas = MainCanvas.instance;
        if (newDataModel instanceof VectorList && newDataModel.size() > 0)
        {
            // The height is every row but the last at the middle style, plus the last row at the
            // taller style, plus half a line. For example, 5 rows of 20 pixels with a 24-pixel
            // last row and halfHeight 8 give 80 + 24 + 8 = 112. y then puts the popup's bottom 2
            // pixels above the command bar.
            int naturalMaxIndex = (newDataModel.size() - 1) * KeypadButton.tabHeights[1][1], naturalLastHeight = KeypadButton.tabHeights[2][1];
            int naturalTotalHeight = naturalMaxIndex + naturalLastHeight, correctedTotalHeight = naturalTotalHeight + halfHeight, y = canvas.canvasHeight - canvas.getCommandBarHeight() - correctedTotalHeight - 2;
            // A list taller than the content area turns on scrolling animation and is cut to the
            // content height. Its top is never placed above the title bar.
            if (correctedTotalHeight > MainCanvas.instance.getContentHeight())
                animate = true;

            int height = Math.min(MainCanvas.instance.getContentHeight(), correctedTotalHeight);
            int top = Math.max(canvas.getTitleHeight(), y);
            setBounds(posX, top, width, height);
        }
    }

    public final void paintMenu(Graphics g)
    {
        // The background is filled before the rows are drawn and the border is drawn after, so the
        // border stays on top.
        g.setColor(0xfffde3);
        g.fillRect(0, 0, width, height);
        super.paintMenu(g);
        g.setColor(0x9ab074);
        g.drawRect(0, 0, width - 1, height - 1);
    }
}
