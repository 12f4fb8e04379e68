/*
 * Drives a camera live stream through the plug-in's public calls and watches the "Unity" log tag,
 * where each message the plug-in sends to Unity is recorded, to know when each step has landed.
 * Host supplies launching, account choice and polling, and unityGot is the condition that
 * Host.await re-checks on every pass.
 */
package com.lorralor.TWD;

import com.selrifen.glviewlibrary.LiveStreamPublisher;
import com.selrifen.glviewlibrary.UnityYoutubeActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.YouTubeStandIn;

/**
 * The start: does Unity's part, and no more, for one YouTube live from the camera. It launches the
 * plug-in's activity under Robolectric with the YouTube stand-in running, picks the account, goes
 * live, and once Unity is told "Start:" ends the preview, printing each message sent to Unity.
 * Run it with: mvn -B -q test -Dtest=LiveExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {
    /**
     * Index of the next "Unity" log entry not yet printed; it only grows, so each message is
     * printed once across both waits.
     */
    private int printed;

    /** Prints the messages Unity got since the last call; true once one starts with the text. */
    private boolean unityGot(String start) {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        boolean found = false;
        for (; printed < messages.size(); printed++) {
            System.out.println("Unity <- " + messages.get(printed).msg);
            // Uses |= rather than returning on the first match so every new message still gets
            // printed; the ": " prefix matches the "object.method: text" form of each entry.
            found |= messages.get(printed).msg.contains(": " + start);
        }
        return found;
    }

    @Test
    public void goLive() throws Exception {
        YouTubeStandIn.start();
        UnityYoutubeActivity activity = Host.launch();

        // the player picks a Google account on the device
        Host.chooseAccount(activity, "player@example.com");

        // what the game's C# script calls
        LiveStreamPublisher live = new LiveStreamPublisher(activity);
        live.SetVideoSize(1280, 720);
        live.SetViewLayout(0, 0, 320, 180);
        live.StartPreview();
        live.StartLiveFromUnity("My match", "Played live", "private", "720p", "LiveCanvas", "OnLive");
        Host.await("Start:", 60000, () -> unityGot("Start:"));
        live.EndPreview();
        Host.await("End:", 60000, () -> unityGot("End:"));
    }
}
