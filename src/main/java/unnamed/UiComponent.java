/*
 * Base for on-screen components: position and size, an optional child list, and a single focus
 * owner shared by all components. requestFocus records which component had the focus so
 * releaseFocus can hand it back, and each change is reported to the canvas. Commands are forwarded
 * to an optional listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class UiComponent implements CommandListener, Runnable {
    public int posX;
    public int posY;

    public int height;

    public int width;

    public Vector children;

    /**
     * Shared by every component; requestFocus clears the old owner's flag before taking over, so
     * normally just one component has focused set.
     */
    public static UiComponent focusOwner = null;

    public UiComponent previousFocus = null;

    public boolean focused = false;

    /** Action to perform after waiting several milliseconds */
    private String action;

    /**
     * Runs a pending "releaseFocus" action; called from onFocus, so a pending release takes effect
     * as soon as the component gains the focus.
     */
    public final void checkDelayedAction() {
        if (action == "releaseFocus") {
            releaseFocus();
        }
    }

    public void run() {
        //wait a bit
        try {
            // An interrupt only cuts the 100 ms wait short; the pending action is still checked
            // afterwards.
            Thread.sleep(100);
        } catch (InterruptedException ie) {
            
        }
        System.out.println(toString() + ": delayed action " + action);
        if (action == "releaseFocus") {
            releaseFocus();
        }
    }

    public abstract void paint(Graphics g);

    public boolean paintOverlay(Graphics g) {
        return false;
    }

    public void setBounds(int x, int y, int w, int h) {
        posX = x;
        posY = y;
        width = w;
        height = h;
    }

    public abstract int getType();

    public boolean keyPressed(int keyCode, int gameAction) {
        return false;
    }

    public boolean keyRepeated(int keyCode, int gameAction) {
        return false;
    }

    public static boolean isPopup() {
        return false;
    }

    /**
     * Returns the new child's index in the list; adding a component that is already a child throws
     * instead of adding it twice.
     */
    public final int addChild(UiComponent component) {
        // type 1 is a leaf
        if (getType() == 1)
            throw new IllegalStateException("Cannot add components to leaf");

        if (null == children)
            children = new Vector(1, 2);

        if (!children.contains(component)) {
            children.addElement(component);
            return children.size() - 1;
        }

        throw new IllegalStateException("Component is child already!");
    }

    public final boolean removeChild(UiComponent component) {
        if (getType() == 1)
            throw new IllegalStateException(
                    "Cannot remove components from leaf");

        // With no child list yet, there is nothing to remove and false is returned.
        if (null != children)
            return children.removeElement(component);

        return false;
    }

    public final void removeAllChildren() {
        if (getType() == 1)
            throw new IllegalStateException(
                    "Cannot remove components from leaf");

        if (null != children)
            children.removeAllElements();
    }

    // called whenever this component gains the focus
    public void onFocus() {
        checkDelayedAction();
    }

    /**
     * Gives the focus to this component.
     * @param treeNode the component that gets the focus back on releaseFocus(); may be null
     */
    public final void requestFocus(UiComponent treeNode) {
        // Clears the focus flag of the component being taken from before the current owner's flag,
        // so neither one stays marked focused.
        if (treeNode != null && treeNode.focused) {
            treeNode.focused = false;
            focusOwner = null;
        }

        if (focusOwner != null) {
            focusOwner.focused = false;
            focusOwner = null;
        }

        focused = true;
        previousFocus = treeNode;
        focusOwner = this;

        MainCanvas.instance.setFocus(this);

        // onFocus runs last, after focusOwner and the canvas already point at this component.
        onFocus();
    }

    // hands the focus back to the component it was taken from
    public final void releaseFocus() {
        focused = false;
        // With no previous component, only this component's flag is cleared. previousFocus is then
        // set to null, so a second call hands nothing back.
        if (previousFocus != null) {
            previousFocus.focused = true;
            focusOwner = previousFocus;
            MainCanvas.instance.setFocus(previousFocus);
            previousFocus = null;
        }
    }

    public CommandListener commandListener = null;

    public Command[] commands = null;

    public final Command[] getCommands() {
        if (commands != null)
            return commands;
        return null;
    }

    public void commandAction(Command cmd, Displayable d) {
        // With no listener set, the command is ignored.
        if (commandListener != null)
            commandListener.commandAction(cmd, d);
    }
}
