/*
 * Checks the screen stack. Opening the Neighbours subchannel and then the full screen view each
 * push one state, and Back from each pops to the earlier list. goBack with the stack empty
 * destroys the MIDlet, which writes an ENDAPP entry to the zurfer.userlog record and empties the
 * job runner list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import org.junit.Test;

/** Back pops the screen stack; Back on the first screen quits, logging ENDAPP and stopping the runners. */
public class BackAndExitTest extends RunningApp {

    @Test
    public void backPopsAndTheFirstScreenQuits() throws Exception {
        startAs("1234");
        selectChannel("Around Berkeley");
        key(FIRE);
        key(DOWN);
        key(FIRE);
        // FIRE opens the channel's options, DOWN moves to Neighbours and FIRE opens it; that list
        // alone accounts for the one state on the stack.
        await("the Neighbours list", () -> "Around Berkeley > Neighbours".equals(awaitChannels().channelList.overlay.lines[0]));
        assertEquals(1, ZTMBMIDlet.s_instance.stateStack.size());

        PhotoPanel panel = fullScreen();
        assertEquals(2, ZTMBMIDlet.s_instance.stateStack.size());
        canvasCommand(PhotoPanel.backCommand);
        await("the Neighbours list again", () -> "Alice's photos".equals(awaitChannels() == null ? null : selectedPane().title));
        canvasCommand(ChannelListPanel.backCommand);
        await("the first list again", () -> "Around Berkeley".equals(awaitChannels() == null ? null : selectedPane().title));
        assertTrue(ZTMBMIDlet.s_instance.isStackEmpty());

        // goBack is called on the event thread; with the stack now empty it quits the app instead
        // of popping.
        onEventThread(ZTMBMIDlet.s_instance::goBack);
        await("the MIDlet destroyed", RunningApp::destroyed);
        assertContains(",ENDAPP,", new String(RecordHelper.readRecord("zurfer.userlog", false)));
        await("the job runners stopped", () -> JobRunner.runners.isEmpty());
    }
}
