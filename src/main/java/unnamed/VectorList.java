/*
 * Adapts a Vector to ItemList. It is always ready, so attach reports the data as loaded to the
 * menu at once, and a bad index throws ArrayIndexOutOfBoundsException from Vector.
 */
package unnamed;

import java.util.Vector;

public final class VectorList implements ItemList {
	  
	public Vector items;
	  
	public VectorList(Vector items) {
		this.items = items;
	}
	  
	public final Object getItem(int index) {
		return items.elementAt(index);
	    }
	  
	public final int size() {
		return items.size();
		}
	  
	public final boolean isReady() {
		return true;
		}
	  
	public final int indexOf(Object item){
		return items.indexOf(item);
		}
	  
	public final void attach(Menu menu) {
		menu.onDataSourceLoaded(this);
		}
	  
}
