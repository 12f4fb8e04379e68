/*
 * Robolectric tests of the socket live paths: DirectShowPublisher and ChatPublisher talk to a
 * local live server over the blocking SocketConnection and the non-blocking
 * UnblockSocketConnection, and AACPlayer decodes into an AudioTrack. Most public tests run a
 * shared helper once for each connection kind. The server object records logins, formats, audio
 * frames, video flags and ends. played counts the bytes written to any AudioTrack through the
 * shadow listener, which tearDown removes before closing the server.
 */
package com.selrifen.glviewlibrary;

import static org.junit.Assert.*;

import android.media.MediaCodec;

import com.lorralor.TWD.Host;
import com.selrifen.glviewlibrary.extend.ChatPublisher;
import com.selrifen.glviewlibrary.extend.UnityPluginUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.LiveServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SocketLiveTest {
    /**
     * Login code the server is built with; a client sending any other code gets a login attempt
     * recorded but no format.
     */
    private static final byte[] TEST_CODE = {1, 2, 3, 4};
    private final AtomicInteger played = new AtomicInteger();
    /**
     * Sums the bytes Robolectric reports written to any AudioTrack, so a nonzero total means
     * decoded audio reached a track.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener player =
            (track, data, format) -> played.addAndGet(data.length);
    private LiveServerStandIn server;

    @After
    public void tearDown() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(player);
        if (server != null)
            server.close();
    }

    /**
     * The first round uses the right code and must give one login, the format 320x240/1 and echoed
     * chat audio played. The second round uses code {9}, which the server records as a second
     * login but answers with no format.
     */
    private void cameraLive(boolean unblock) throws Exception {
        server = new LiveServerStandIn(0, TEST_CODE);
        ShadowAudioTrack.addAudioDataListener(player);
        DirectShowPublisher publisher = new DirectShowPublisher(Host.launch());
        publisher.SetVideoSize(320, 240);
        publisher.SetViewLayout(0, 0, 160, 120);
        publisher.StartPreview();
        if (unblock)
            publisher.TestLiveUnblock("localhost", server.port());
        else
            publisher.TestLive("localhost", server.port());
        Host.await("login, format and audio", 10000, () -> server.audioFrames.get() > 3);
        assertEquals(List.of("[1, 2, 3, 4]"), server.logins);
        assertEquals(List.of("320x240/1"), server.formats);
        // A growing played count shows that audio sent back from the server was decoded and
        // written to an AudioTrack.
        Host.await("echoed chat audio played", 10000, () -> played.get() > 0);
        publisher.EndPreview();
        Host.await("end", 10000, () -> server.ends.get() == 1);

        publisher.SetViewLayout(0, 0, 160, 120);
        publisher.StartPreview();
        if (unblock)
            publisher.StartLiveUnblock("localhost", server.port(), new byte[] {9});
        else
            publisher.StartLive("localhost", server.port(), new byte[] {9});
        Host.await("second login", 10000, () -> server.logins.size() == 2);
        // The sleep gives a wrongly sent format time to arrive, so that one format means none was
        // sent, not merely none yet.
        Thread.sleep(300);
        assertEquals("a wrong code gets no login", 1, server.formats.size());
        publisher.EndPreview();
    }

    @Test
    public void cameraGoesLiveOverTheBlockingSocket() throws Exception {
        cameraLive(false);
    }

    @Test
    public void cameraGoesLiveOverTheNonBlockingSocket() throws Exception {
        cameraLive(true);
    }

    /**
     * ChatPublisher is fed Unity textures instead of the camera and reports its status through
     * Obj.Chat messages.
     */
    private void chatLive(boolean unblock) throws Exception {
        server = new LiveServerStandIn(0, "secret".getBytes(StandardCharsets.UTF_8));
        Host.launch();
        UnityPluginUtil.InitUnityContext();
        ChatPublisher chat = new ChatPublisher();
        chat.SetFrameCallback("Obj", "Chat");
        chat.SetVideoSize(320, 240, 300000, 1, 25);
        chat.SetTextureClip(0, 0, 320, 240, 640, 480);
        if (unblock)
            chat.startLiveUnblockWithCheck("localhost", server.port(), "secret");
        else
            chat.startLiveWithCheck("localhost", server.port(), "secret");
        Host.await("login", 10000, () -> Host.unity().contains("Obj.Chat: Chat Live Login"));
        // Connected must be the very first Unity message, ahead of Login.
        assertEquals("Obj.Chat: Chat Live Connected", Host.unity().get(0));
        chat.AddCameraFrame(7);
        Host.await("texture back", 5000, () -> Host.unity().contains("Obj.Chat: 7"));
        Host.await("recorded audio", 10000, () -> server.audioFrames.get() > 0);
        chat.endLive();
        Host.await("end", 10000, () -> Host.unity().contains("Obj.Chat: Chat Live End") && server.ends.get() == 1);

        // The server was built with secret, so wrong fails the check and ChatPublisher reports
        // Chat Live Error.
        if (unblock)
            chat.startLiveUnblockWithCheck("localhost", server.port(), "wrong");
        else
            chat.startLiveWithCheck("localhost", server.port(), "wrong");
        Host.await("error", 10000, () -> Host.unity().contains("Obj.Chat: Chat Live Error"));
    }

    @Test
    public void unityFramesGoLiveOverTheBlockingSocket() throws Exception {
        chatLive(false);
    }

    @Test
    public void unityFramesGoLiveOverTheNonBlockingSocket() throws Exception {
        chatLive(true);
    }

    @Test
    public void chatAudioIsDecodedIntoTheTrack() {
        ShadowAudioTrack.addAudioDataListener(player);
        AACPlayer aac = new AACPlayer(1, 0);
        aac.Start();
        // Start moves the worker to Working at once; after writeEOS it reaches End, and by then
        // all 1500 bytes of the single sample must have reached the track.
        assertEquals(AACPlayer.WorkerState.Working, aac.getWorkerState());
        aac.writeSample(0, 1000, new byte[1500], 0, 1500);
        aac.writeEOS();
        Host.await("end of stream", 10000, () -> aac.getWorkerState() == AACPlayer.WorkerState.End);
        assertEquals("a packet larger than an input buffer is played whole", 1500, played.get());
    }

    /** Listens to either client the way the publishers do. */
    static class Handler implements SocketConnection.ReceiveHandler, UnblockSocketConnection.ReceiveHandler {
        volatile boolean loggedIn;
        volatile boolean disconnected;
        final List<String> errors = new CopyOnWriteArrayList<>();

        public void OnConnect() {
        }

        public void OnLogin(boolean ok, int channels) {
            loggedIn = ok;
        }

        public void OnDisconnect() {
            disconnected = true;
        }

        public void OnChatData(long stamp, byte[] data, int offset, int length) {
        }

        public boolean OnError(IOException e) {
            errors.add(e.getMessage());
            return false;
        }
    }

    /**
     * Connects a new client of the chosen kind, waits for its login, then has the server send raw
     * bytes; the first error message must contain the given text.
     */
    private void malformed(boolean unblock, byte[] frame, String error) throws Exception {
        Handler handler = new Handler();
        if (unblock)
            new UnblockSocketConnection(handler, TEST_CODE, 320, 240, 1).connect("localhost", server.port());
        else
            new SocketConnection(handler, TEST_CODE, 320, 240, 1).connect("localhost", server.port());
        Host.await("login", 5000, () -> handler.loggedIn);
        server.sendRaw(frame);
        Host.await(error, 5000, () -> !handler.errors.isEmpty());
        assertTrue(handler.errors.get(0), handler.errors.get(0).contains(error));
    }

    @Test
    public void malformedFramesTakeTheErrorPath() throws Exception {
        server = new LiveServerStandIn(0, TEST_CODE);
        // The same frame is reported in different words by the two clients, and the non-blocking
        // client also rejects the second frame with a header error.
        byte[] shortLength = {(byte) 0xF4, 0x32, 3, 0, 0, 0, 1};
        malformed(false, shortLength, "invalid message length");
        malformed(true, shortLength, "msg length error");
        malformed(true, new byte[] {(byte) 0xF4, 0x33, 7, 0, 0, 0, 1}, "msg header error");
    }

    @Test
    public void serverClosingTheConnectionDisconnectsTheNonBlockingClient() throws Exception {
        server = new LiveServerStandIn(0, TEST_CODE);
        Handler handler = new Handler();
        new UnblockSocketConnection(handler, TEST_CODE, 320, 240, 1).connect("localhost", server.port());
        Host.await("format", 5000, () -> server.formats.size() == 1);
        // Closing the server once the format has arrived must reach the non-blocking client's
        // OnDisconnect.
        server.close();
        Host.await("disconnect", 5000, () -> handler.disconnected);
    }

    @Test
    public void lateNonKeyFramesWaitForTheNextKeyFrame() throws Exception {
        server = new LiveServerStandIn(0, TEST_CODE);
        // Login is held back, so the frames below queue on both clients while it is pending.
        server.loginDelayMs = 6000;
        SocketConnection blocking = new SocketConnection(new Handler(), TEST_CODE, 320, 240, 1);
        UnblockSocketConnection unblock = new UnblockSocketConnection(new Handler(), TEST_CODE, 320, 240, 1);
        blocking.connect("localhost", server.port());
        unblock.connect("localhost", server.port());
        Host.await("logins", 5000, () -> server.logins.size() == 2);
        // Each row is {kind, flags}: kind 3 is sent as video and kind 4 as audio, with the flags
        // copied into the BufferInfo.
        int[][] late = {{3, MediaCodec.BUFFER_FLAG_KEY_FRAME}, {3, 0}, {3, 0}, {4, 0}};
        int[][] fresh = {{3, 0}, {3, MediaCodec.BUFFER_FLAG_KEY_FRAME}, {3, 0}, {4, 0}};
        for (int[][] frames : new int[][][] {late, fresh}) {
            for (int[] frame : frames) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.set(0, 4, 0, frame[1]);
                if (frame[0] == 3) {
                    blocking.sendVideo(ByteBuffer.wrap(new byte[4]), info);
                    unblock.sendVideo(ByteBuffer.wrap(new byte[4]), info);
                } else {
                    blocking.sendAudio(ByteBuffer.wrap(new byte[4]), info);
                    unblock.sendAudio(ByteBuffer.wrap(new byte[4]), info);
                }
            }
            if (frames == late)
                Thread.sleep(3000);
        }
        // Per client, only three of the six video frames arrive: both key frames and the non-key
        // frame after the second one. Both audio frames get through on each client. The sleep lets
        // any extra frame be counted.
        Host.await("frames", 10000, () -> server.audioFrames.get() == 4 && server.videoFlags.size() >= 6);
        Thread.sleep(300);
        assertEquals("per client: both key frames and the fresh frame after the second",
                4, Collections.frequency(server.videoFlags, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        assertEquals(2, Collections.frequency(server.videoFlags, 0));
    }
}
