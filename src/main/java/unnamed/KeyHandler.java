package unnamed;

/**
 * Implemented by classes that handle a key press, given its key code and game action.
 */
public interface KeyHandler {
	/**
	 * Gets both the raw key code and its game action, so a handler can match on either.
	 */
	public boolean handleKey(int keyCode, int gameAction);
}
