package unnamed;

import java.util.Vector;

public final class VectorList implements ItemList {
	  
	public Vector items;
	  
	public VectorList(Vector paramVector) {
		this.items = paramVector;
	}
	  
	public final Object getItem(int paramInt) {
		return items.elementAt(paramInt);
	    }
	  
	public final int size() {
		return items.size();
		}
	  
	public final boolean isReady() {
		return true;
		}
	  
	public final int indexOf(Object paramObject){
		return items.indexOf(paramObject);
		}
	  
	public final void attach(Menu paramMenu) {
		paramMenu.onDataSourceLoaded(this);
		}
	  
}
