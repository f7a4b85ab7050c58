/*
 * Two checks of JobRunner. The first calls canRun, onStart and onFinish by hand: a log upload may
 * start only while no XML job and no other upload runs, and at most two XML jobs run at once. The
 * second fills all four runners with blocking jobs, queues an image, a log upload, an XML load and
 * a plain job, and then frees one runner. The service's request order must show the plain job
 * first, then the XML, the upload and the image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** JobRunner serves its queues in priority order, and XML and log jobs only run within their limits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the limits are checked before Zurfer runs any job
public class JobRunnerTest extends RunningApp {

    /**
     * Nothing is enqueued here; the onStart and onFinish calls are paired, so every count raised
     * is lowered again before the test ends.
     */
    @Test
    public void canRunKeepsXmlAndLogJobsWithinTheirLimits() throws Exception {
        Channel channel = new Channel("http://channels.example/x", "x");
        XmlJob first = new XmlJob(channel, null), second = new XmlJob(channel, null);
        QueuedLogJob log = new QueuedLogJob(new byte[1]);
        assertTrue(log.canRun());
        first.onStart();
        assertTrue(second.canRun());
        assertFalse("no upload while XML loads", log.canRun());
        second.onStart();
        assertFalse("at most two XML jobs", new XmlJob(channel, null).canRun());
        first.onFinish();
        second.onFinish();
        assertTrue(log.canRun());
        log.onStart();
        assertFalse("one upload at a time", new QueuedLogJob(new byte[1]).canRun());
        log.onFinish();
    }

    @Test
    public void queuesAreServedDefaultThenXmlThenLogThenImages() throws Exception {
        startAs("1234");
        Semaphore release = new Semaphore(0);
        AtomicInteger blocked = new AtomicInteger();
        // Four blocking jobs take every runner, so the jobs queued next wait and the order they
        // run in depends only on queue priority.
        for (int i = 0; i < 4; i++) {
            JobRunner.enqueue(new Job() {
                public void run() {
                    blocked.incrementAndGet();
                    release.acquireUninterruptibly();
                }
            });
        }
        await("all four runners busy", () -> blocked.get() == 4);

        Photo photo = AppModel.getInstance().getPhoto(new PhotoData(105, "Cloud Gate", "Bob"));
        JobRunner.enqueue(new QueuedImage(photo, 105, 1));
        JobRunner.enqueue(new QueuedLogJob("queued\n".getBytes()));
        ChannelStrip strip = new ChannelStrip(new PaneListener() {
            public void onAction(Menu m, TabPane p, Object o) { }
            public void paintPage(Menu m, Graphics g) { }
            public void commandAction(Command c, Displayable d) { }
        });
        // the strip asks for its channel to be loaded by an XmlJob
        strip.setDataModel(new Channel("http://channels.example/services/rest/v1/getChannel.php?c=near&place=Chicago", "t"));
        int[] seen = new int[1];
        JobRunner.enqueue(new Job() {
            public void run() {
                seen[0] = service.requests.size();
            }
        });
        // Taken after all jobs are queued but before any runs, so seen[0] equal to this value
        // means the plain job ran before any queued request was sent.
        int before = service.requests.size();

        // With a single runner free, the queued jobs run one after another. Waiting for the image
        // request, the lowest priority, means the others have run and their request order shows
        // the priority.
        release.release(1);
        await("the image fetched", () -> requests("flickrid=105&resample=1&square=1") == 1);
        release.release(3);
        assertEquals("the default job ran first", before, seen[0]);
        int xml = service.requests.indexOf(service.requests.stream().filter(r -> r.contains("place=Chicago")).findFirst().get());
        int upload = service.requests.indexOf(service.requests.stream().filter(r -> r.contains("uploadLog")).findFirst().get());
        int image = service.requests.indexOf(service.requests.stream().filter(r -> r.contains("flickrid=105")).findFirst().get());
        assertTrue(xml < upload);
        assertTrue(upload < image);
        // Two items in the strip show the XmlJob loaded Chicago's channel into the strip's data
        // model.
        assertEquals("Chicago's public photos", 2, strip.dataModel.size());
        assertTrue(ZTMBMIDlet.isAppRunning());
    }
}
