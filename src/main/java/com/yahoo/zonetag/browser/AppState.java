/*
 * Holds one screen's saved state (its panel class, channel index or channel, focus and scroll) so
 * that the MIDlet can stack, restore and release screens.
 */
package com.yahoo.zonetag.browser;

import com.yahoo.zonetag.browser.data.ChannelIndex;

import unnamed.Channel;

public class AppState {

    public Class screenClass;
    public ChannelIndex channelIndex;
    public Channel view;
    public int focusIndex, scrollPosition;

    public AppState(Class screen, ChannelIndex index, Channel view, int focus, int scroll) {
        this.screenClass = screen;
        this.channelIndex = index;
        this.view = view;
        this.focusIndex = focus;
        this.scrollPosition = scroll;
    }

    /**
     * Either reference may be null, as in the channel-list state built at startup.
     */
    public final void release() {
        if (channelIndex != null) channelIndex.release();
        if (view != null) view.reset();
    }
}
