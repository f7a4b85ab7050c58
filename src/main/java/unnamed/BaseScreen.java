package unnamed;

import com.yahoo.zonetag.browser.AppState;

public abstract class BaseScreen extends UiComponent implements RangeCheck 
{
    public final int getType() 
    {
        return 2;
    }

    public void onShow()  {}
    
    public void onMessage(String in_data){}

    public abstract AppState getAppState();
    
    public abstract void refresh();
    
    public void onHide() {}
    
    public abstract boolean isInRange(int in_xOffset, int in_yOffset);
    public abstract int getItemCount();
    
}
