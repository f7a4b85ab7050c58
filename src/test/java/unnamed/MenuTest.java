/*
 * Tests selection in Menu subclasses outside any screen. A ChannelStrip clamps at its first and
 * last photos, and a SelectMenu popup wraps from first to last and back. A 30-photo strip keeps
 * only a window of thumbnail children around the selection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu selection: clamping at the ends, circular lists (longer than the items kept), and the range of items kept around the selection. */
public class MenuTest extends RunningApp {

    /**
     * Every callback is empty, so moving the selection has no effect beyond the menu itself.
     */
    private static final PaneListener QUIET = new PaneListener() {
        public void onAction(Menu strip, TabPane pane, Object data) { }
        public void paintPage(Menu strip, Graphics g) { }
        public void commandAction(Command c, Displayable d) { }
    };

    /**
     * Started once for the class, since popupWrapsAround borrows MainCanvas.instance.content, the
     * signed-in channel list, as the popup's owner.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        startAs("1234");
    }

    /**
     * Photo ids run from 1000, so selected() turns a photo back into its position in the channel.
     */
    private static Channel channelOf(int photos) {
        Vector list = new Vector();
        for (int i = 0; i < photos; i++) list.addElement(new PhotoData(1000 + i, "p" + i, "o"));
        Channel channel = new Channel("http://channels.example/none", "t");
        channel.setChildren(list);
        return channel;
    }

    private static int selected(Menu menu) {
        return ((Photo) menu.getSelectedData()).getFlickrId() - 1000;
    }

    @Test
    public void stripClampsAtBothEnds() {
        ChannelStrip strip = new ChannelStrip(QUIET);
        strip.setDataModel(channelOf(3));
        onEventThread(strip::selectPrevious);
        assertEquals(0, selected(strip));
        // An index past the end, 7 of 3 photos, is clamped to the last photo, 2.
        onEventThread(() -> strip.selectItem(7, false));
        assertEquals(2, selected(strip));
        onEventThread(strip::selectNext);
        assertEquals(2, selected(strip));
    }

    @Test
    public void popupWrapsAround() {
        ChannelListPanel owner = (ChannelListPanel) MainCanvas.instance.content;
        SelectMenu popup = new SelectMenu("t", QUIET, owner);
        Vector items = new Vector();
        for (char c = 'a'; c <= 'z'; c++) items.addElement(String.valueOf(c));
        onEventThread(() -> popup.setDataModel(new VectorList(items)));
        onEventThread(popup::selectPrevious);
        assertEquals("z", popup.getSelectedData());
        onEventThread(popup::selectNext);
        assertEquals("a", popup.getSelectedData());
        assertEquals(0, popup.getSelectedAbsoluteIndex());
        onEventThread(popup::selectNext);
        assertEquals("b", popup.getSelectedData());
    }

    @Test
    public void longStripKeepsItsVisibleRangeAroundTheSelection() {
        ChannelStrip strip = new ChannelStrip(QUIET);
        strip.setDataModel(channelOf(30));
        // Of 30 photos only 6 thumbnails are kept at first: the selection at 0 and five after it.
        assertEquals(6, strip.children.size());
        for (int i = 0; i < 12; i++) onEventThread(strip::selectNext);
        assertEquals(12, strip.getSelectedAbsoluteIndex());
        assertEquals(12, selected(strip));
        // After 12 moves the window starts at 7 and holds 11 children, 7 to 17, five either side
        // of 12; moving back to 0 shrinks it to 6 again.
        assertEquals(7, strip.firstIndex);
        assertEquals(11, strip.children.size());
        for (int i = 0; i < 12; i++) onEventThread(strip::selectPrevious);
        assertEquals(0, strip.getSelectedAbsoluteIndex());
        assertEquals(0, selected(strip));
        assertEquals(6, strip.children.size());
    }
}
