/*
 * Robolectric tests of LiveStreamPublisher. One test publishes the camera over RTMP to a local
 * server started in setUp; the others run a YouTube live event from creation to end, checking the
 * messages reported back to Unity. setUp leaves the publisher previewing at 320x240, so each test
 * only starts a live and later ends the preview.
 */
package com.selrifen.glviewlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.lorralor.TWD.Host;
import com.obnorix.youtube.LiveStreamEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.YouTubeStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveFromUnityTest {
    private YouTubeStandIn youtube;
    private UnityYoutubeActivity activity;
    private LiveStreamPublisher publisher;

    @Before
    public void setUp() throws Exception {
        youtube = YouTubeStandIn.start();
        activity = Host.launch();
        publisher = new LiveStreamPublisher(activity);
        publisher.SetVideoSize(320, 240);
        publisher.SetViewLayout(0, 0, 160, 120);
        publisher.StartPreview();
    }

    @Test
    public void cameraIsPublishedByRtmp() {
        publisher.StartLive("rtmp://localhost:1935/live2/plain");
        // 8 is the FLV tag type for audio; the test waits until the stream named plain has
        // ingested one.
        Host.await("audio tags", 10000, () -> youtube.ingested.getOrDefault("plain", List.of()).contains(8));
        assertTrue(youtube.publishing("plain"));
        publisher.EndPreview();
        Host.await("closed", 5000, () -> !youtube.publishing("plain"));
    }

    private String unityAfter(String prefix) {
        // Waits up to 30 seconds for the first Obj.Live message with the prefix and returns the
        // text after it; Obj.Live: Start: abc with prefix Start: gives abc.
        Host.await(prefix, 30000, () -> Host.unity().stream().anyMatch(m -> m.startsWith("Obj.Live: " + prefix)));
        return Host.unity().stream().filter(m -> m.startsWith("Obj.Live: " + prefix)).findFirst().get()
                .substring(("Obj.Live: " + prefix).length());
    }

    @Test
    public void youtubeLiveRunsFromCreateToEnd() throws Exception {
        Host.chooseAccount(activity, "me@example.com");
        publisher.StartLiveFromUnity("Match", "the final", "private", "720p", "Obj", "Live");
        // The text after Create: Match, is the event id, and the start message must report that
        // same id.
        String id = unityAfter("Create: Match,");
        assertEquals(id, unityAfter("Start: "));
        LiveStreamEvent events = new LiveStreamEvent(activity, activity.transport, activity.jsonFactory,
                activity.credential);
        assertEquals("live", events.getEventStatus(id));
        publisher.EndPreview();
        // Ending the preview drops the RTMP connection, and that alone must end the event,
        // reported under the same id.
        assertEquals("the dropped connection ends the event", id, unityAfter("End: "));
        assertEquals("complete", events.getEventStatus(id));
    }

    @Test
    public void youtubeLiveNeedsAnAccountAndATitle() {
        // With no account chosen yet, the call asks Unity to retry and opens the account picker.
        publisher.StartLiveFromUnity("Match", "", "private", "720p", "Obj", "Live");
        Host.await("retry", 5000, () -> Host.unity().contains("Obj.Live: Please retry"));
        assertEquals(UnityYoutubeActivity.REQUEST_ACCOUNT_PICKER,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);

        Host.chooseAccount(activity, "me@example.com");
        // With an account chosen, an empty title comes back as Create Err carrying the server's
        // Title is required text.
        publisher.StartLiveFromUnity("", "", "private", "720p", "Obj", "Live");
        assertTrue(unityAfter("Create Err: ").contains("Title is required"));
    }
}
