package unnamed;

/**
 * ItemList is the collection-oriented data model shown by a Menu.
 */
public interface ItemList
{
	int size();
	Object getItem(int index);
	/**
	 * Binds the list to the menu that displays its items.
	 */
	void attach(Menu menu);
	boolean isReady();
}
