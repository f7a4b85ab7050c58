package com.yahoo.zonetag.browser.data;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.AppModel;
import unnamed.Channel;
import unnamed.ItemList;
import unnamed.Menu;

/**
 * This implements the ItemList interface in order to support browsing channel trees.
 */
public class ChannelIndex implements ItemList {
    /** Name of the channel catalog. On nodes built from a channel, this is null */
    public String name = null;
    /**
     * Generic strings, not necessarily names of channels, that the children
     * channels match.
     */
    public String[] values;
    /**
     * Null means the children are not loaded yet (see isReady). Nodes made from a catalog name
     * start null, and nodes made from a channel start with one child.
     */
    public Vector children;

    /**
     * Create a channel index node whose children are loaded later.
     * @param name the name of the channel catalog.
     * @param id the ID value that the children channels will match. Note that this differs from a name.
     */
    public ChannelIndex(String name, String id) {
        this.name = name;
        setValue(id);
    }
    
    /** Create a channel index node whose children are loaded later.
     * @param name the name of the channel catalog.
     */
    public ChannelIndex(String name) {
        this.name = name;
    }
    
    /**
     * Create a channel index node with one child.
     * @param child the child channel
     * @param id the ID value that the children channels will match. Note that this differs from a name.
     */
    public ChannelIndex(Channel child, String id) {
        children = new Vector(1);
        children.addElement(child);
        setValue(id);
    }
    
    /**
     * Create a channel index node with one child.
     * @param child the child channel
     */
    public ChannelIndex(Channel child) {
        children = new Vector(1);
        children.addElement(child);
     }
    
    /**
     * @param c the children; null is stored as an empty list.
     */
    public final void setChildren(Vector c) {
        // A null result is stored as an empty list, so isReady turns true and an empty catalog is
        // not fetched again by every size() call.
        children = (c == null) ? new Vector(0) : c;
    }

    /**
     * Resets the child channels, or drops the loaded children of a named catalog.
     */
    public final void release() {
        // Nodes built from a channel keep their children and only reset each one. Named catalogs
        // drop the whole list, so the next size() or attach() loads it again through ensureLoaded.
        if (name == null) {
            //this is from a children data source, and the items are
            //of type channel
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Channel child = (Channel)e.nextElement();
                child.reset();
            }
        } else if (children != null) {
            children = null;
        }
    }

    public final Object getItem(int index) {
        // Returns null before loading and never starts a load itself.
        if (children == null) {
            return null;
        }
        return children.elementAt(index);
    }

    /**
     * Makes sure the children have been fetched, asking the model to load
     * them if they are not there yet.
     */
    public synchronized final void ensureLoaded() {
        // The model is asked only while children is null. Locking on this node stops two callers
        // of this method from both starting a load for it.
        if (!isReady()) {
            AppModel model = AppModel.getInstance();
            model.loadChannels(this, true);
        }
    }
    
    public final int size() {
        ensureLoaded();
        return children.size();
    }
    
    public final void attach(Menu menu) {
        ensureLoaded();
        menu.onDataSourceLoaded(this);
    }
    
    public final boolean isReady() {
        return children != null;
    }
    
    public final void setValue(String value) {
        // After setValue, values always holds exactly one entry. Nodes built without an id leave
        // values null.
        this.values = new String[1];
        values[0] = value;
    }
}
