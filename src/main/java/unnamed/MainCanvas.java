/*
 * A full-screen canvas singleton that owns the title bar, content screen, command bar, loading
 * dialog and animating overlays, and stacks them top to bottom in a width clamped to no more than
 * the height. render() draws everything into the off-screen buffer through paint() and then asks
 * the host to repaint. While a nesting render lock is held, render() only records a pending frame,
 * which the last unlock draws. Key presses go first to the focus owner, then the content, then the
 * command bar, stopping at the first that consumes them. Registered overlays keep a UITimer thread
 * running that repaints them, and the focused component supplies the commands shown by a
 * SkinMenuBar.
 */
package unnamed;

import com.yahoo.zonetag.browser.AppState;
import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas
{
	/**
	 * Set once by createInstance(); the dialog methods render through this shared reference.
	 */
	public static MainCanvas instance;

	/**
	 * When true, hideNotify() skips the full reload the MIDlet otherwise performs whenever the
	 * canvas is hidden.
	 */
	public static boolean ignoreNextHide = false;

	/**
	 * While true, render() returns at once, without drawing and without marking a frame as
	 * pending.
	 */
	public boolean paintSuspended;

	private UiComponent titleBar;
	public BaseScreen content;
	public LoadingPopup dialog;

	private boolean renderPending = false;
	/**
	 * The nesting depth of lockRender() calls; render() draws only when this is zero and otherwise
	 * sets renderPending.
	 */
	private int renderLockCount = 0;
	/**
	 * Read only by repaintOverlays(), which skips the overlay pass while this is set; full renders
	 * still run.
	 */
	public boolean updateSuspended = false;

	private UiComponent commandBar;

	/**
	 * These hold the layout size: the device height, and the device width clamped to at most that
	 * height. They stay zero until the first layout, and getWidth()/getHeight() fall back to the
	 * real size until then.
	 */
	public int canvasHeight = 0;
	public int canvasWidth = 0;

	private Vector overlays = new Vector(2, 1);
	private KeyHandler lastContent = null;

	/**
	 * Runs while at least one overlay is registered and is stopped when none remain; see
	 * updateIdleTimer().
	 */
	private UITimer idleTimer = new UITimer(this);

	private Vector commands = new Vector();
	private CommandListener commandListener;

	public static int lastKeyCode;
	public static int lastGameAction;

	/**
	 * Both are static. graphics is the off-screen buffer that paint() recognises and that every
	 * render and overlay pass synchronizes on; menuMask is the tile that tileBackground() repeats.
	 */
	private static Image menuMask;
	private static Graphics graphics;

	public static void createInstance()
	{
		if(instance == null)
		{
			instance = new MainCanvas();
		}
	}

	private MainCanvas()
	{
		// Passing false keeps key events flowing to keyPressed() and the other key callbacks
		// instead of suppressing them for polling.
		super(false);

		setFullScreenMode(true);
		updateLayout();

		graphics = getGraphics();
		menuMask = ZTMBMIDlet.image("menumask.png");
	}

	public final int getContentHeight()
	{
		int result = 0;
		if (content != null)
		{
			result = content.height;
		}

		return result;
	}

	public final int getTitleHeight()
	{
		int result = 0;
		if (titleBar != null)
		{
			result = titleBar.height;
		}

		return result;
	}

	public final int getCommandBarHeight()
	{
		int result = 0;
		if (commandBar != null)
		{
			result = commandBar.height;
		}

		return result;
	}

	public final boolean isCommandListener(CommandListener cmdListener)
	{
		if (commandListener == cmdListener)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * This replaces the whole command list rather than appending to it. It then registers the
	 * listener with the platform and also keeps it locally, so isCommandListener() and the skinned
	 * bar see the same listener.
	 */
	private void setCommands(Command[] newCommands, CommandListener cl)
	{
		commands.removeAllElements();

		for (int i = 0; i < newCommands.length; i++)
		{
			commands.addElement(newCommands[i]);
		}

		super.setCommandListener(cl);
		commandListener = cl;

		updateCommands();
	}

	public final void addCommand(Command cmd)
	{
		commands.addElement(cmd);
		updateCommands();
	}

	public final void removeCommand(Command cmd)
	{
		// The command is dropped from the platform's own command set as well as from the local
		// list that feeds the skinned bar.
		super.removeCommand(cmd);
		commands.removeElement(cmd);
		updateCommands();
	}

	public final void setCommandListener(CommandListener cl)
	{
		super.setCommandListener(cl);
		commandListener = cl;
		updateCommands();
	}

	private void updateCommands()
	{
		DebugLog.log("MainCanvas.updateCommands m_commands: " + commands, 11, DebugLog.CAT_COMMAND);

		if (commandBar != null)
		{
			// Only a SkinMenuBar receives the command list; a command bar of any other type is
			// left untouched.
			if (commandBar instanceof SkinMenuBar)
			{
				((SkinMenuBar) commandBar).setCommands(commands, commandListener);
			}
		}
	}

	/**
	 * An existing popup is reused with its text cleared instead of creating a second one. While
	 * any dialog is set, keyPressed() ignores all keys until hideDialog().
	 */
	public final void showBusy()
	{
		if (dialog == null)
		{
			dialog = new LoadingPopup();
		}
		else
		{
			dialog.setText((String) null);
		}
		instance.render();
	}

	public final void showDialog(String text)
	{
		if (dialog == null)
		{
			dialog = new LoadingPopup(text);
		}
		else
		{
			dialog.setText(text);
		}

		instance.render();
	}

	public final void hideDialog()
	{
		dialog = null;
		instance.render();
	}

	public final void setTitleBar( UiComponent titleBar )
	{
		this.titleBar = titleBar;
		updateLayout();
	}

	public final void setContent( BaseScreen content )
	{
		this.content = content;
		lastContent = content;
		updateLayout();
	}

	public final void setCommandBar(UiComponent cb)
	{
		commandBar = cb;
		updateLayout();
	}

	/**
	 * Locks nest, so each lockRender() needs a matching unlockRender(). Any number of renders
	 * requested in between collapse into one pending frame.
	 */
	public final void lockRender()
	{
		if (graphics == null)
		{
			graphics = getGraphics();
		}

		synchronized (graphics)
		{
			renderLockCount += 1;
		}
	}

	public final void unlockRender()
	{
		if (graphics == null)
		{
			graphics = getGraphics();
		}

		synchronized (graphics)
		{
			// Extra unlocks are ignored, so the count never goes negative. The unlock that brings
			// it to zero draws a frame that was requested while locked.
			if (renderLockCount >= 1)
			{
				renderLockCount -= 1;
				if (renderLockCount == 0 && renderPending)
				{
					render();
				}
			}
		}
	}

	/**
	 * layout() uses this to draw a pending frame even while locked. The count is set to zero so
	 * render() will draw, and is then restored so the callers' lock and unlock pairs still
	 * balance.
	 */
	private void renderIfPending()
	{
		if (graphics == null)
		{
			graphics = getGraphics();
		}

		synchronized (graphics)
		{
			if (renderLockCount >= 1 && renderPending)
			{
				int lockCount = renderLockCount;
				renderLockCount = 0;
				render();
				renderLockCount = lockCount;
			}
		}
	}

	public final void refreshContent()
	{
		if (content != null)
		{
			content.refresh();
		}
	}

	/**
	 * This drops every lock at once without drawing, even when a frame is pending.
	 */
	public final void resetRenderLock()
	{
		renderLockCount = 0;
	}

	/**
	 * Draws synchronously on the calling thread. If paint runs out of memory, the error goes to
	 * the MIDlet's handler and the pending flag is still cleared.
	 */
	public final void render()
	{
		if (paintSuspended) return;

		if (graphics == null)
		{
			graphics = getGraphics();
		}

		synchronized (graphics)
		{
			if (renderLockCount == 0)
			{
				try
				{
					paint(graphics);
					flushGraphics();
				}
				catch (OutOfMemoryError ome)
				{
					ZTMBMIDlet.s_instance.handleError();
				}

				renderPending = false;
			}
			else
			{
				renderPending = true;
			}
		}
	}

	public final int getOverlayCount()
	{
		return overlays.size();
	}

	// drops the overlays still animating, so that the idle timer stops
	public final void reset()
	{
		overlays.removeAllElements();
		updateIdleTimer();
	}

	public final void addOverlay(UiComponent overlay)
	{
		if (!overlays.contains(overlay))
		{
			overlays.addElement(overlay);
		}

		updateIdleTimer();
	}

	public final boolean removeOverlay(UiComponent overlay)
	{
		boolean removed = overlays.removeElement(overlay);
		updateIdleTimer();
		return removed;
	}

	/**
	 * The timer runs exactly while the overlay list is non-empty. stop() only clears the thread
	 * reference, and the timer loop exits at its next check.
	 */
	private void updateIdleTimer()
	{
		if (overlays.size() > 0)
		{
			idleTimer.start();
		}
		else
		{
			idleTimer.stop();
		}
	}

	public final void paintBackground(Graphics g)
	{
		fillBackground(g);
	}

	/**
	 * Resets the clip and translation to the whole display before painting it white, since
	 * painting components leaves both changed.
	 */
	private static void clearScreen(Graphics g)
	{
		//reset the drawing space of the graphics object to full screen rectangle
		//for future draw
		g.setClip(0, 0, ZTMBMIDlet.DISP_WIDTH, ZTMBMIDlet.DISP_HEIGHT);
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		// 16777215 is the RGB value for white.
		g.setColor(16777215);
		g.fillRect(0, 0, ZTMBMIDlet.DISP_WIDTH, ZTMBMIDlet.DISP_HEIGHT);
	}

	private void fillBackground(Graphics g)
	{
		g.setColor(16777215);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}

	public final void keyPressed(int keyCode)
	{
		// All keys are swallowed while a loading dialog is shown.
		if(dialog != null) return;

		lastGameAction = super.getGameAction(keyCode);
		lastKeyCode = keyCode;

		// Any key activity restarts the UITimer idle countdown.
		UITimer.idleCounter = 0;

		DebugLog.log("MainCanvas.keyPressed: " + super.getKeyName(keyCode),
			12, DebugLog.CAT_COMMAND);

		// the current focus owner axiomatically has the first right of refusal
		if (UiComponent.focusOwner != null)
		{
			if (UiComponent.focusOwner.keyPressed(lastKeyCode, lastGameAction))
			{
				return;
			}
		}

		// second, the canvas' content has the next right of refusal
		if (lastContent != null)
		{
			if (lastContent.handleKey(lastKeyCode, lastGameAction))
			{
				return;
			}
		}

		// finally, the command bar has final right of refusal
		if (commandBar != null)
		{
			if (commandBar.keyPressed(lastKeyCode, lastGameAction))
			{
				return;
			}
		}

		// key is ignored completely
	}

	public final void keyRepeated(int keyCode)
	{
		UITimer.idleCounter = 0;

		if (UiComponent.focusOwner != null)
		{
			// Repeats reuse the game action recorded by the last keyPressed() and go only to the
			// focus owner.
			UiComponent.focusOwner.keyRepeated(keyCode, lastGameAction);
		}
	}

	public final void keyReleased(int keyCode)
	{
		UITimer.idleCounter = 0;
		if (commandBar != null)
		{
			if (UiComponent.isPopup())
			{
				return;
			}
		}
	}

	public final void hideNotify()
	{
		DebugLog.log("MainCanvas.hideNotify(), s_ignorenexthide="+ignoreNextHide,
 			5, DebugLog.CAT_DISPLAY);

		if(!ignoreNextHide)
		{
			ZTMBMIDlet.s_instance.completeReload();
		}
	}

	private void updateLayout()
	{
		layout(false);
	}

	private void layout(boolean resetState)
	{
		// The raw device size is written to the MIDlet's shared display constants before clamping.
		// For example, a 320x240 landscape screen leaves DISP_WIDTH at 320 but canvasWidth at 240.
		ZTMBMIDlet.DISP_HEIGHT = canvasHeight = super.getHeight();
		ZTMBMIDlet.DISP_WIDTH = canvasWidth = super.getWidth();

		if (canvasWidth > canvasHeight)
		{
			canvasWidth = canvasHeight;
		}

		// reset the canvas state if requested
		if (resetState)
		{
			resetCanvasState();
		}

		if (titleBar != null)
		{
			titleBar.setBounds(0, 0, canvasWidth, titleBar.height);
		}

		if (commandBar != null)
		{
			commandBar.setBounds(0,
				(canvasHeight - commandBar.height), canvasWidth, commandBar.height);
		}

		if (content != null)
		{
			// The content fills the space between the two bars. For example, height 320 with a
			// 30-pixel title and a 40-pixel command bar gives content 250 pixels tall, starting at
			// y 30.
			content.setBounds(0,
				titleBar.height, canvasWidth, canvasHeight - titleBar.height - commandBar.height);
		}

		renderIfPending();

		DebugLog.log("screen dimensions: "
			+ canvasWidth + "," + canvasHeight + " out of " + super.getWidth()
			+ "," + super.getHeight(), 3, DebugLog.CAT_DISPLAY);
	}

	public final void sizeChanged(int newWidth, int newHeight)
	{
		DebugLog.log("SizeChanged: w="+newWidth+", h="+newHeight, 2, DebugLog.CAT_DISPLAY);
		// A size change also resets the MIDlet's canvas state from the content's AppState. The
		// layout after swapping a component does not do this.
		layout(true);
	}

	private void resetCanvasState()
	{
		AppState appState = content.getAppState();
		ZTMBMIDlet.s_instance.resetCanvas(appState);
	}

	// the host shows the off-screen buffer when it repaints; no thread holding the render lock waits for that
	public final void flushGraphics()
	{
		repaint();
	}

	public final int getHeight()
	{
		// Once a layout has run, this reports the clamped size, so components see an area at least
		// as tall as it is wide.
		return(canvasHeight == 0 ? super.getHeight() : canvasHeight);
	}

	public final int getWidth()
	{
		return(canvasWidth == 0 ? super.getWidth() : canvasWidth);
	}

	public final void paint(Graphics g)
	{
		// the host repaints from the off-screen buffer, which render() draws into
		if (g != graphics)
		{
			// The GameCanvas superclass serves host repaints by copying the buffer; only the
			// buffer's own graphics get the component drawing below.
			super.paint(g);
			return;
		}

		DebugLog.log(
			"MainCanvas.paint with m_content, m_commandBar: "
			+ content + ", " + commandBar, 18, DebugLog.CAT_DISPLAY);

		clearScreen(g);

		// paint primary screen components from background to foreground
		g.setClip(0,0,canvasWidth, canvasHeight);
		g.clipRect(0, 0, canvasWidth, canvasHeight);
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		fillBackground(g);

		if (titleBar != null)
		{
			//paint title bar
			g.translate(titleBar.posX - g.getTranslateX(),
						titleBar.posY - g.getTranslateY());
			g.setClip(0, 0, titleBar.width, titleBar.height);

			titleBar.paint(g);
		}

		//paint content
		if (content != null)
		{
			g.translate(content.posX - g.getTranslateX(),
				content.posY - g.getTranslateY());
			g.setClip(0, 0, content.width, content.height);

			content.paint(g);
		}

		//paint command bar
		if (commandBar != null)
		{
			DebugLog.log("m_commandBar's dimensions: "
				+ commandBar.posX + ", " + commandBar.posY + ", "
				+ commandBar.width + ", " + commandBar.height, 18, DebugLog.CAT_DISPLAY);

			g.translate(commandBar.posX - g.getTranslateX(),
						commandBar.posY - g.getTranslateY());
			g.setClip(0,0, commandBar.width, commandBar.height);

			commandBar.paint(g);
		}

		// The dialog paints last so it sits above every other component.
		if(dialog != null)
		{
			g.translate(dialog.posX - g.getTranslateX(),
				dialog.posY - g.getTranslateY());

			g.setClip(0,0, dialog.width, dialog.height);

			dialog.paint(g);
		}
	}

	/**
	 * Called from the UITimer thread about every 25 ms. It draws only the overlays over the
	 * existing frame and redraws the dialog on top. It flushes only if an overlay's paintOverlay()
	 * reports a change.
	 */
	public final void repaintOverlays()
	{
		if (updateSuspended) return;

		synchronized (graphics)
		{
			boolean repainted = false;

			// Returns while still inside the lock when no overlays remain, for example after
			// reset().
			if (overlays.size() == 0) return;
			Graphics g = graphics;

			for (int i = 0; i < overlays.size(); i++)
			{
				UiComponent overlay = (UiComponent) overlays.elementAt(i);

				g.translate(overlay.posX - g.getTranslateX(),
							overlay.posY - g.getTranslateY());
				g.setClip(0, 0, overlay.width, overlay.height);

				if (overlay.paintOverlay(g))
				{
					repainted = true;
				}
			}

			if(dialog != null)
			{
				g.translate(dialog.posX - g.getTranslateX(),
							dialog.posY - g.getTranslateY());

				g.setClip(0,0, dialog.width, dialog.height);

				dialog.paint(g);
			}

			if (repainted)
			{
				flushGraphics();
			}
		}
	}

	public final void setFocus( UiComponent component )
	{
		// The focused component becomes the command listener, and its getCommands() supplies the
		// command set that replaces the current one.
		commandListener = component;
		updateCommandsFromFocus();
	}

	private void updateCommandsFromFocus()
	{
		if (commandListener == null)
		{
			return;
		}

		DebugLog.log("MainCanvas.updateCommandsFromFocus: m_commandListener, ((Component)m_commandListener).getCommands(): "
			+ commandListener + ", " + ((UiComponent) commandListener).getCommands(), 11, DebugLog.CAT_COMMAND);

		setCommands(((UiComponent) commandListener).getCommands(), commandListener);
	}

	public final void tileBackground(Graphics g, UiComponent component)
	{
		// A null component means the current content; nothing is drawn when there is no content
		// either.
		if (component == null)
		{
			if (content != null)
			{
				component = content;
			}
			else
			{
				return;
			}
		}

		// store current clip and transform
		int curX = g.getTranslateX();
		int curY =  g.getTranslateY();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// set up transform and clip to cover entire component
		g.translate(component.posX - g.getTranslateX(), component.posY - g.getTranslateY());
		g.setClip(0, 0, component.width, component.height);

		int fillHeight = menuMask.getHeight();
		int fillWidth = menuMask.getWidth();
		// Tile counts round up so a partial last tile covers the edge. For example, a width of 100
		// with a 30-pixel mask gives 4 columns at x 0, 30, 60 and 90, clipped at 100.
		int fillCountY = (int) Math.ceil((double)component.height/(double) fillHeight);
		int fillCountX = (int) Math.ceil((double)component.width/(double) fillWidth);

		for (int y = 0; y < fillCountY; y++)
		{
			for (int x = 0; x < fillCountX; x++)
			{
				g.drawImage(menuMask, x * fillWidth, y * fillHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

		//reset the original drawing space of the graphics object
		g.translate(curX - g.getTranslateX(), curY - g.getTranslateY());
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
