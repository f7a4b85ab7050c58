/*
 * Draws a one-line soft-key bar across the canvas and maps the left and right soft keys to
 * commands. setCommands sorts a command list into three shared static slots (left, middle, right)
 * and keeps the other commands for an options popup. paint draws the bar and, while the popup is
 * open, draws the popup over the canvas. keyPressed runs a slot's command through the stored
 * listener or opens the popup. Opening and closing the popup moves the focus between the popup and
 * the component that held it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SkinMenuBar extends UiComponent implements PaneListener {
    /**
     * Index 0 is drawn at the left edge, 1 centred and 2 at the right edge; being static, every
     * bar shares the same slots.
     */
    public static Command[] softCommands = new Command[3];

    private static Command optionsCommand = new Command("Options",
            Command.STOP, 0);

    /**
     * Built lazily by openOptions and set to null by closeOptions, so each opening rebuilds it
     * from the current menuCommands.
     */
    private static ChoiceScreen optionsPopup = null;

    private static int leftSlot = 0;

    private static int rightSlot = 2;

    private Vector menuCommands = null;

    private CommandListener listener;

    public static int leftKeyCode = 55;

    public static int rightKeyCode = 57;

    /**
     * Each row pairs a left soft-key code (column 0) with a right one (column 1); a key counts as
     * left or right if it matches that column in any row.
     */
    public static final int[][] softKeyCodes =
            {
                    { -6, -7 },
                    { -1, -4 },
                    { 21, 22 },
                    { -21, -22 },
                    { 1769472, 524288 }, { 55, 57 },
            };

    private boolean optionsShown = false;

    private UiComponent savedFocus = null;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public SkinMenuBar() {
        // Puts the left command in whichever end slot the right command does not use; with
        // rightSlot at 2 this gives leftSlot 0.
        leftSlot = rightSlot == 2 ? 0 : 2;
        setBounds(0, 0, MainCanvas.instance.canvasWidth, font.getHeight());
    }

    private void drawSoftLabel(Graphics g, String label, int index) {
        g.setColor(0);
        if (index == 0) {
            g.drawString(label, 3, height - 2, Graphics.BASELINE
                    | Graphics.LEFT);
        } else if (index == 2) {
            g.drawString(label, width - 3, height - 2,
                    Graphics.BASELINE | Graphics.RIGHT);
        } else if (index == 1) {
            g.drawString(label, width / 2, height - 2,
                    Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0xbedf7e);
        g.fillRect(0, 0, width, height);
        g.setColor(0x93c431);
        g.drawRect(0, 0, width, height);
        // With all three slots empty, only the plain background and border are drawn, with no
        // labels and no popup.
        if (softCommands[0] == null && softCommands[2] == null && softCommands[1] == null) {
            return;
        }
        ChoiceScreen popup = optionsPopup;
        if (optionsShown) {
            // Draws the popup only while it is still the canvas's command listener; otherwise the
            // shown flag is cleared so the stale popup is not drawn or reused.
            if (!MainCanvas.instance.isCommandListener(popup)) {
                DebugLog
                        .log(
                                "SkinMenuBar paint Error! Options popup is on, but is not the command listener!",
                                0);
                optionsShown = false;
            } else {
                // render the options popup
                MainCanvas.instance.tileBackground(g, null);
                // The translation and clip are saved so the bar's own labels below are drawn in
                // the original coordinate space after the popup is painted.
                int transX = g.getTranslateX();
                int transY = g.getTranslateY();
                int transCX = g.getClipX();
                int transCY = g.getClipY();
                int transCW = g.getClipWidth();
                int transCH = g.getClipHeight();

                // Subtracting the current translation turns the relative translate into an
                // absolute move to the popup's origin, so the popup paints at its own coordinates
                // from (0, 0).
                g.translate(popup.posX - g.getTranslateX(), popup.posY
                        - g.getTranslateY());
                g.setClip(0, 0, popup.width, popup.height);
                g.setColor(0, 0, 0);
                g.drawRect(0, 0, popup.width, popup.height);
                popup.paint(g);

                g.translate(transX - g.getTranslateX(), transY
                        - g.getTranslateY());
                g.setClip(transCX, transCY, transCW, transCH);
            }
        }

        // translate
        g.translate(posX - g.getTranslateX(), posY - g.getTranslateY());

        if (softCommands[0] != null) {
            drawSoftLabel(g, softCommands[0].getLabel(), 0);
        }
        if (softCommands[2] != null) {
            drawSoftLabel(g, softCommands[2].getLabel(), 2);
        }

        if (softCommands[1] != null) {
            drawSoftLabel(g, softCommands[1].getLabel(), 1);
        }
    }

    private void openOptions() {
        if (optionsPopup == null) {
            MainCanvas.instance.showBusy();
            // The busy indicator is shown while the popup and its list model are built, then
            // hidden.
            optionsPopup = new ChoiceScreen(this);
            VectorList model = new VectorList(menuCommands);
            optionsPopup.setDataModel(model);
            MainCanvas.instance.hideDialog();
        }
        savedFocus = UiComponent.focusOwner;
        // Passing the old focus owner lets the popup's releaseFocus hand the focus back to it.
        optionsPopup.requestFocus(savedFocus);
        optionsShown = true;
        MainCanvas.instance.render();
    }

    public final void closeOptions() {
        optionsShown = false;
        if (savedFocus != null) {
            // Gives the focus back to the saved component and records the popup as its previous
            // focus.
            savedFocus.requestFocus(optionsPopup);
            savedFocus = null;
        }
        optionsPopup = null;
        MainCanvas.instance.render();
    }

    public final void onAction(Menu menu, TabPane src, Object param) {
        if (src instanceof KeypadButton) {
            ((KeypadButton) src).command = (Command) param;
        }
    }

    public final void dispatchCommand(Object param) {
        if (param instanceof Command) {
            listener.commandAction((Command) param, MainCanvas.instance);
        }
    }

    public final void paintPage(Menu m, Graphics g) {
    }

    public final boolean keyRepeated(int keyCode, int gameAction) {
        // A held key repeats the same action as a single press.
        return keyPressed(keyCode, gameAction);
    }

    private static boolean isLeftKey(int keyCode) {
        boolean isLeft = false;

        for (int i = 0; i < softKeyCodes.length; i++) {
            if (keyCode == softKeyCodes[i][0]) {
                isLeft = true;
                break;
            }
        }

        return isLeft;
    }

    private static boolean isRightKey(int keyCode) {
        boolean isRight = false;
        for (int i = 0; i < softKeyCodes.length; i++) {
            if (keyCode == softKeyCodes[i][1]) {
                isRight = true;
                break;
            }
        }
        return isRight;
    }

    public final boolean keyPressed(int keyCode, int gameAction) {
        DebugLog.log("SkinMenuBar.keyPressed, keyCode: " + keyCode, 11,
                DebugLog.CAT_SOFTKEY);
        DebugLog.log("SkinMenuBar.keyPressed, s_softCommands[LEFT]: "
                + softCommands[0], 11, DebugLog.CAT_SOFTKEY);
        DebugLog.log("SkinMenuBar.keyPressed, s_softCommands[RIGHT]: "
                + softCommands[2], 11, DebugLog.CAT_SOFTKEY);

        // just bail if we have no command listener; nothing that wants to
        // care about our soft command buttons.
        if (listener == null) {
            return false;
        }

        // or if we have no soft command buttons
        if (softCommands[0] == null && softCommands[2] == null && softCommands[1] == null) {
            return false;
        }

        // The left key opens the popup only when the left slot holds the options placeholder and
        // the popup is closed; while it is open, that placeholder goes to the listener like any
        // other command.
        if (isLeftKey(keyCode) && softCommands[leftSlot] != null) {
            if (!optionsShown && softCommands[leftSlot] == optionsCommand) {
                // open up the popup
                openOptions();
                return true;
            }
            // Returning true tells the caller the key was consumed; the middle slot is never
            // triggered by a key here.
            listener.commandAction(softCommands[leftSlot],
                    MainCanvas.instance);
            return true;
        } else if (isRightKey(keyCode) && softCommands[rightSlot] != null) {
            listener.commandAction(softCommands[rightSlot],
                    MainCanvas.instance);
            return true;
        }
        return false;
    }

    public final int getType() {
        // Type 1 marks this as a leaf, so addChild and removeChild on it throw.
        return 1;
    }

    /**
     * This method sets up the command keys to contain standard and custom commands.
     * @param commands a list of Command objects
     * @param p Class which can receive selection events
     */
    public final void setCommands(Vector commands, CommandListener p) {
        // set our command list
        SkinMenuBar.softCommands[0] = null;
        SkinMenuBar.softCommands[2] = null;
        SkinMenuBar.softCommands[1] = null;
        menuCommands = new Vector(5);
        Command rightCommand = null;
        for (int i = 0; i < commands.size(); i++) {
            Command cmd = (Command) commands.elementAt(i);
            // CANCEL, BACK and EXIT go to the right slot and OK goes to the middle; if several
            // commands match the same slot, the last one in the list wins.
            if (cmd.getCommandType() == Command.CANCEL
                    || cmd.getCommandType() == Command.BACK
                    || cmd.getCommandType() == Command.EXIT) {
                rightCommand = cmd;
            } else if (cmd.getCommandType() == Command.OK) {
                SkinMenuBar.softCommands[1] = cmd;
            } else {
                menuCommands.addElement(cmd);
            }
        }
        // One remaining command goes straight to the left slot, and more than one puts the options
        // placeholder there instead. Example: Save (SCREEN), Back (BACK) and Help (HELP) leave two
        // menu commands, so left shows Options and right shows Back.
        if (menuCommands.size() == 1) {
            SkinMenuBar.softCommands[leftSlot] = (Command) menuCommands
                    .elementAt(0);
        } else if (menuCommands.size() > 1) {
            SkinMenuBar.softCommands[leftSlot] = optionsCommand;
        }
        SkinMenuBar.softCommands[rightSlot] = rightCommand;
        listener = p;
    }
}
