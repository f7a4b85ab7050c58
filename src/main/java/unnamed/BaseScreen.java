/*
 * Abstract base for full screens: a type 2 component that handles keys and reports its state and
 * image size; the show, message and reload hooks default to doing nothing.
 */
package unnamed;

import com.yahoo.zonetag.browser.AppState;

public abstract class BaseScreen extends UiComponent implements KeyHandler 
{
    public final int getType() 
    {
        return 2;
    }

    public void onShow()  {}
    
    public void onMessage(String in_data){}

    public abstract AppState getAppState();
    
    public abstract void refresh();
    
    public void reload() {}
    
    public abstract boolean handleKey(int keyCode, int gameAction);
    public abstract int getImageSize();
    
}
