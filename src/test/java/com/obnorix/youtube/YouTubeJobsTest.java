package com.obnorix.youtube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.youtube.model.Video;
import com.lorralor.TWD.Host;
import com.selrifen.glviewlibrary.UnityYoutubeActivity;
import com.selrifen.glviewlibrary.VideoRecordUploader;
import com.selrifen.glviewlibrary.extend.VideoUploader;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.YouTubeStandIn;

@RunWith(RobolectricTestRunner.class)
public class YouTubeJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private YouTubeStandIn youtube;
    private UnityYoutubeActivity activity;
    /** What each listener call reported, in order. */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        youtube = YouTubeStandIn.start();
        activity = Host.launch();
        Host.chooseAccount(activity, "me@example.com");
    }

    /**
     * Entries are read by position, so the order of the adds decides what each call returns. It
     * waits for the entry at index seen: with two results already, it waits for a third and
     * returns results.get(2).
     */
    private Object next() {
        int seen = results.size();
        Host.await("a listener call", 20000, () -> results.size() > seen);
        return results.get(seen);
    }

    private EventData create(LiveStreamEvent events, String title, String privacy) {
        // The first argument is a request code, as the consent test shows with 7. The listener
        // records the EventData, or the name when data is null.
        events.CreateLiveEvent(2, title, "about " + title, privacy, "720p",
                (name, data) -> results.add(data != null ? data : name));
        return (EventData) next();
    }

    private boolean act(String action, LiveStreamEvent events, String id) {
        // One listener records whether the action worked, whichever of the three actions runs.
        LiveStreamEvent.EventActionListener listener = (evt, ok) -> results.add(ok);
        if (action.equals("start"))
            events.StartLiveEvent(2, id, listener);
        else if (action.equals("end"))
            events.EndLiveEvent(2, id, listener);
        else
            events.DeleteLiveEvent(2, id, listener);
        return (Boolean) next();
    }

    private Map<String, EventData> listed(LiveStreamEvent events) {
        events.GetLiveEvents(2, results::add);
        // Keyed by broadcast id so the assertions can look up each created event.
        Map<String, EventData> byId = new TreeMap<>();
        for (Object event : (List<?>) next())
            byId.put(((EventData) event).getId(), (EventData) event);
        return byId;
    }

    @Test
    public void liveEventsAreCreatedListedStartedEndedAndDeleted() throws Exception {
        LiveStreamEvent events = new LiveStreamEvent(activity, activity.transport, activity.jsonFactory,
                activity.credential);
        EventData show = create(events, "Show", "private");
        EventData other = create(events, "Other", "unlisted");
        assertTrue(show.getIngestionAddress().startsWith(YouTubeStandIn.INGESTION_ADDRESS + "/"));
        assertNotEquals(show.getIngestionAddress(), other.getIngestionAddress());
        Map<String, EventData> listed = listed(events);
        assertEquals(show.getIngestionAddress(), listed.get(show.getId()).getIngestionAddress());
        assertEquals(other.getmStreamId(), listed.get(other.getId()).getmStreamId());
        // Both the new broadcast and its stream start in "ready".
        assertEquals("ready", events.getEventStatus(show.getId()));
        assertEquals("ready", events.getStreamStatus(show.getmStreamId()));

        // Nothing publishes to the stream yet, so going live is refused.
        assertFalse("the stream is not active yet", act("start", events, show.getId()));
        // The stream name is the part after the last slash of the ingestion address.
        String name = show.getIngestionAddress().substring(show.getIngestionAddress().lastIndexOf('/') + 1);
        try (Socket publisher = new Socket("localhost", 1935)) {
            OutputStream out = publisher.getOutputStream();
            out.write(("/live2/" + name + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            Host.await("an active stream", 5000, () -> {
                try {
                    return "active".equals(events.getStreamStatus(show.getmStreamId()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            assertTrue(act("start", events, show.getId()));
            assertEquals("live", events.getEventStatus(show.getId()));
        }
        assertTrue(act("end", events, show.getId()));
        assertEquals("complete", events.getEventStatus(show.getId()));
        // other was never started, so ending it fails.
        assertFalse("only a live event ends", act("end", events, other.getId()));

        assertTrue(act("delete", events, other.getId()));
        assertFalse(listed(events).containsKey(other.getId()));
        // A second delete of the same id reports failure.
        assertFalse(act("delete", events, other.getId()));
    }

    @Test
    public void failedCreationReportsTheErrorInTheTitle() {
        LiveStreamEvent events = new LiveStreamEvent(activity, activity.transport, activity.jsonFactory,
                activity.credential);
        // An empty title makes creation fail: the name passed to the listener carries the
        // service's error text, and data is null.
        events.CreateLiveEvent(2, "", "none", "private", "720p", (name, data) -> {
            results.add(name);
            results.add(data);
        });
        assertTrue(((String) next()).contains("Title is required"));
        assertNull(results.get(1));
    }

    @Test
    public void consentIsAskedWithTheCallersRequestCode() {
        // This credential's token call always needs user consent. The job starts the consent
        // intent with the caller's request code and reports null data.
        GoogleAccountCredential needsConsent = new GoogleAccountCredential(activity, "oauth2:youtube") {
            @Override
            public String getToken() throws UserRecoverableAuthException {
                throw new UserRecoverableAuthException("consent", new Intent("consent"));
            }
        };
        LiveStreamEvent events = new LiveStreamEvent(activity, activity.transport, activity.jsonFactory,
                needsConsent);
        events.CreateLiveEvent(7, "Show", "", "private", "720p", (name, data) -> results.add(String.valueOf(data)));
        assertEquals("null", next());
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    private File clip() throws Exception {
        File file = folder.newFile();
        // 3000 zero bytes, the size later checked on the uploaded video.
        Files.write(file.toPath(), new byte[3000]);
        return file;
    }

    @Test
    public void videosAreUploadedListedAndDeleted() throws Exception {
        VideoUtils videos = new VideoUtils(activity, activity.transport, activity.jsonFactory,
                activity.credential);
        videos.UploadVideo(2, clip().getPath(), "Clip", "a clip", "unlisted", Arrays.asList("a", "b"),
                (title, id) -> results.add(id));
        String id = (String) next();
        Video kept = youtube.video(id);
        assertEquals(Arrays.asList("a", "b"), kept.getSnippet().getTags());
        assertEquals("unlisted", kept.getStatus().getPrivacyStatus());
        assertEquals(3000, kept.getFileDetails().getFileSize().intValue());

        videos.GetMyVideos(2, results::add);
        boolean listed = false;
        for (Object info : (List<?>) next())
            listed |= ((VideoInfo) info).videoId.equals(id) && ((VideoInfo) info).title.equals("Clip");
        assertTrue(listed);

        // Deleting once succeeds; the same id a second time reports false.
        videos.DeleteVideo(2, id, (vid, ok) -> results.add(ok));
        assertEquals(true, next());
        videos.DeleteVideo(2, id, (vid, ok) -> results.add(ok));
        assertEquals(false, next());
    }

    @Test
    public void recordingsAreUploadedFromUnity() throws Exception {
        VideoRecordUploader camera = new VideoRecordUploader(activity);
        // Tags arrive as one string split at ';', so "a;b" becomes [a, b].
        camera.UploadToYoutubeFromUnity(clip().getPath(), "Cam", "d", "private", "a;b", "Obj", "Done");
        Host.await("camera upload", 20000, () -> Host.unity().contains("Obj.Done: Upload OK"));
        assertEquals(Arrays.asList("a", "b"), youtube.video(camera.GetVideoId()).getSnippet().getTags());
        assertEquals("Upload OK", camera.GetLastInfo());

        VideoUploader frames = new VideoUploader(activity);
        frames.UploadToYoutubeFromUnity(clip().getPath(), "Tex", "d", "private", "x", "Obj", "Tex");
        Host.await("texture upload", 20000, () -> Host.unity().contains("Obj.Tex: Upload OK"));
        assertEquals("Tex", youtube.video(frames.GetVideoId()).getSnippet().getTitle());

        frames.UploadToYoutubeFromUnity(folder.getRoot() + "/missing.mp4", "Gone", "d", "private", "x", "Obj", "Err");
        // A missing file reaches Unity as "Err: " followed by the title.
        Host.await("failed upload", 20000, () -> Host.unity().contains("Obj.Err: Err: Gone"));
    }

    @Test
    public void uploadsWithoutAnAccountAskForOne() {
        // With no account, both uploaders tell Unity to retry, and the account picker is started
        // with REQUEST_ACCOUNT_PICKER.
        activity.clearAccount();
        new VideoRecordUploader(activity).UploadToYoutubeFromUnity("f", "t", "d", "private", "", "Obj", "Cam");
        new VideoUploader(activity).UploadToYoutubeFromUnity("f", "t", "d", "private", "", "Obj", "Tex");
        Host.await("retry", 5000, () -> Host.unity().containsAll(
                Arrays.asList("Obj.Cam: Please retry", "Obj.Tex: Please retry")));
        assertEquals(UnityYoutubeActivity.REQUEST_ACCOUNT_PICKER,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
