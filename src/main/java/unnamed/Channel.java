/*
 * Holds one browsable channel: its encoded path, title, the child PhotoData entries shown as
 * photos, a key-to-link map that turns menu keys into sub-channel indexes, and the labels for its
 * menu. A menu calls attach, which either reports the channel ready at once or queues one XmlJob.
 * setChildren later stores the loaded list and clears the loaded flag, which attach sets when it
 * queues a job and which setPage also checks. load asks AppModel to fetch photos when no children
 * are present, and getItem maps each stored PhotoData to a Photo through AppModel.
 */
package unnamed;

import com.yahoo.zonetag.browser.data.ChannelIndex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Channel implements ItemList
{

    public String path;
    public String title;
    public String id;
    public String emptyMessage;
    /**
     * Stays -1 until setChildren receives a non-null list, and resetState puts it back to -1;
     * size() returns it unchanged, so callers can see -1 before any load.
     */
    public int childCount = -1; //number of children
    private Vector children;
    private boolean loaded = false;
    private boolean loading = false;

    public boolean searchEnabled = false;
    public int pageNumber = 0;
    /**
     * Remains -1 until resetState sets it to 50; setPage divides it by 8 to pick which pages
     * trigger a redraw.
     */
    public int pageSize = -1;

    private Vector extraItems; //List of string containing special menu items 
    private Hashtable linkMap; //key to link

    //used to track special menu options
    public static String fullScreenLabel = "[#] Full Screen View";
    public static String searchLabel = "Search Channel";

    /**
     * path must not be null, since encodeSpaces wraps it in a StringBuffer; spaces become '+', so
     * "my pics" gives "my+pics". id starts out equal to the title.
     */
    public Channel(String path, String title)
    {
        this.path = encodeSpaces(path);
        this.title = title;
        linkMap = new Hashtable();
        extraItems = new Vector();
        id = title;
    }

    /**
     * Copy Constructor
     */
    public Channel(Channel old)
    {
        this.path = old.path;
        this.title = old.title;
        this.id = old.id;
        this.searchEnabled = old.searchEnabled;
        this.emptyMessage = old.emptyMessage;
        // The copy shares the same link map and extra-item vector as old, so putLink or
        // addExtraItem on either is seen by both; only the children vector is new, and it holds
        // the same element objects.
        this.linkMap = old.linkMap;
        this.extraItems = old.extraItems;
        if (old.children != null)
        {
            Vector clone = new Vector(old.children.size());
            for (Enumeration e = old.children.elements(); e.hasMoreElements();)
            {
                clone.addElement(e.nextElement());
            }
            // Going through setChildren also sets childCount and clears loaded on the copy.
            setChildren(clone);
        }
    }

    public final void setPage(int page)
    {
        //page starts from 1

        if (page <= 0 || loaded == false)
        {
            return;
        }
        this.pageNumber = page;

        // Redraws only on the last page or on every (pageSize / 8 + 1)th page: with pageSize 50
        // the step is 7, so pages 7, 14, ... 49 and 50 redraw. While pageSize is still -1, -1 / 8
        // is 0 in integer division, the step is 1, and every page redraws.
        if (pageNumber == pageSize || pageNumber % ((pageSize / 8) + 1) == 0)
        {
            MainCanvas.instance.render();
        }
    }

    public final void reset()
    {
        resetState();
        // Unlike clearLinks, reset keeps the extra menu items.
        linkMap.clear();

    }

    public final void setChildren(Vector children)
    {
        // Clearing loaded lets a later attach queue a new job; a null list leaves children and
        // childCount as they were.
        loaded = false;
        if (children != null)
        {
            this.children = children;
            childCount = children.size();
        }
    }

    /**
     * Only "true" or "yes" turn search on; any other value leaves the flag as it was, and a null
     * value throws.
     */
    public final void setSearchEnabled(String value)
    {
        //auto-detect bool
        if (value.equals("true") || value.equals("yes"))
        {
            searchEnabled = true;
        }
    }

    public final void putLink(String start, String link)
    {
        // Spaces in the link become '+' before it is stored; a later putLink with the same start
        // replaces the earlier link.
        link = encodeSpaces(link);

        linkMap.put(start, link);
        DebugLog.log("link set: " + start + ", " + link, 12, DebugLog.CAT_MODEL);
    }

    public final void addExtraItem(String key)
    {
        extraItems.addElement(key);
    }

    /**
     * The order is fixed: the full-screen label when there is at least one child, then the extra
     * items in insertion order, then the search label if enabled.
     */
    public final Vector getMenuItems()
    {
        Vector items = new Vector();

        if (children != null && children.isEmpty() == false)
        {
            items.addElement(fullScreenLabel);
        }

        for (Enumeration e = extraItems.elements(); e.hasMoreElements();)
        {
            items.addElement(e.nextElement());
        }
        if (searchEnabled)
        {
            items.addElement(searchLabel);
        }
        return items;
    }

    public final ChannelIndex getSubChannels(String key)
    {
        ChannelIndex index = null;
        DebugLog.log("getSubChannels " + key, 5);
        String link = (String) linkMap.get(key);
        if (link != null)
        {
            ChannelIndex temp;
            // A link stored through markAsLink loses its marker and opens as a new Channel titled
            // with the key; any other link builds an index from the link and this channel's title.
            // A key with no link returns null.
            if (isLink(link))
            {
                link = stripLinkPrefix(link);
                Channel link_realy = new Channel(link, key);
                temp = new ChannelIndex(link_realy);
            } else
            {
                temp = new ChannelIndex(link, title);
            }
            index = temp;
        }
        return index;
    }

    /**
     * Dropping the children makes isReady false and lets load fetch again; pageSize becomes 50.
     */
    private void resetState()
    {
        children = null;
        childCount = -1;
        pageNumber = 0;
        pageSize = 50;
    }

    private void clearLinks()
    {
        linkMap.clear();
        extraItems.removeAllElements();
    }

    public final String toString()
    {
        return title;
    }

    public final int size()
    {
        return childCount;
    }

    private static String encodeSpaces(String s)
    {
        StringBuffer sb = new StringBuffer(s);
        int index;
        // Rescans from the start after each replacement until no space is left.
        while ((index = sb.toString().indexOf(' ')) != -1)
        {
            sb.setCharAt(index, '+');
        }
        return sb.toString();
    }

    public static String markAsLink(String s)
    {
        return "*~*" + s;
    }

    private static boolean isLink(String s)
    {
        return s.startsWith("*~*");
    }

    private static String stripLinkPrefix(String s)
    {
        if (isLink(s))
        {
            return s.substring("*~*".length());
        }
        return s;
    }

    //ItemList implementation
    public final void load()
    {
        // The loading flag stops a nested call during loadPhotos from starting a second load;
        // links and extra items are cleared first so none from an earlier load remain.
        if (children == null && loading == false)
        {
            //no children, so load
            loading = true;
            clearLinks();
            AppModel.getInstance().loadPhotos(this);
            loading = false;
        }
        // Redraws whether or not a load ran.
        MainCanvas.instance.render();
    }

    public final Object getItem(int i)
    {
        Object item = null;

        // Out-of-range indexes, missing children and null entries all yield null; elements must be
        // PhotoData for the cast.
        if (children != null && i >= 0 && i < children.size())
        {
            PhotoData data = ((PhotoData) children.elementAt(i));
            if (null != data)
            {
                item = AppModel.getInstance().getPhoto(data);
            }

        }
        return item;
    }

    public final Photo getPhoto(int i)
    {
        return (Photo) getItem(i);
    }

    /**
     * Synchronized so two menus attaching at once queue at most one XmlJob; the menu is told
     * directly only when children are already present.
     */
    public final synchronized void attach(Menu menu)
    {
        if (isReady())
        {
            menu.onDataSourceLoaded(this);
        } else
        {
            if (loaded == false)
            {
                // install listener to receive callback once data loaded.
                loaded = true;
                XmlJob job = new XmlJob(this, menu);
                JobRunner.enqueue(job);
            }
        }
    }

    public final boolean isReady()
    {
        if (children != null)
        {
            return true;
        }
        return false;
    }
}
