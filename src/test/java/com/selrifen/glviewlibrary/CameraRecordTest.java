/*
 * Robolectric tests of the camera preview and recording paths. DirectShowPublisher,
 * LiveStreamPublisher and VideoRecordUploader each lay a CameraGLView over the activity and open a
 * camera, while VideoRecordUploader and VideoUploader write MP4 files. setUp registers two cameras
 * with ShadowCamera and builds a resumed activity. The helpers walk the content view tree to find
 * camera views and check their bounds and whether their camera is open. The last test runs
 * WB_RenderThread on a plain thread and checks the order in which it calls its listener and runs
 * queued events.
 */
package com.selrifen.glviewlibrary;

import static org.junit.Assert.*;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.lorralor.TWD.Host;
import com.selrifen.glviewlibrary.extend.UnityPluginUtil;
import com.selrifen.glviewlibrary.extend.VideoUploader;
import com.selrifen.glviewlibrary.extend.WB_RenderThread;
import com.serenegiant.ui.CameraGLView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraRecordTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<UnityYoutubeActivity> controller;
    private UnityYoutubeActivity activity;

    /**
     * Lets each publisher's SetViewLayout be passed to preview as a method reference.
     */
    interface Layout {
        void set(int left, int top, int width, int height);
    }

    @Before
    public void setUp() {
        // Camera 0 faces back and camera 1 faces front, because facing takes the id; ChangeCamera
        // needs a second camera to switch to.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Cleared so that log output from earlier tests does not carry into this one.
        ShadowLog.clear();
        controller = Robolectric.buildActivity(UnityYoutubeActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Depth-first walk that adds a CameraGLView without descending into it and recurses only into
     * ViewGroups.
     */
    private static void collect(View view, List<CameraGLView> found) {
        if (view instanceof CameraGLView)
            found.add((CameraGLView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
    }

    /** The one camera view shown at the given bounds, with its camera open. */
    private CameraGLView shownAt(int left, int top, int width, int height) {
        List<CameraGLView> views = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), views);
        assertEquals(1, views.size());
        CameraGLView view = views.get(0);
        // The cast requires the view to sit in an AbsoluteLayout; x and y are the left and top
        // given to SetViewLayout.
        AbsoluteLayout.LayoutParams bounds = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        assertEquals(List.of(left, top, width, height), List.of(bounds.x, bounds.y, bounds.width, bounds.height));
        assertEquals(View.VISIBLE, ((View) view.getParent()).getVisibility());
        assertTrue("camera open", cameraOpen(view));
        return view;
    }

    private static boolean cameraOpen(CameraGLView view) {
        // mCamera is read by reflection; a null field and a camera that the shadow reports as
        // released both count as closed.
        Camera camera = ReflectionHelpers.getField(view, "mCamera");
        return camera != null && !Shadows.shadowOf(camera).isReleased();
    }

    /**
     * Runs one publisher through layout, start, pause, resume and end. Pause must release the
     * camera, resume must reopen it on the same view, and end must leave no camera view anywhere
     * in the content tree.
     */
    private void preview(Layout layout, Runnable start, Runnable end) {
        layout.set(10, 20, 160, 120);
        start.run();
        CameraGLView view = shownAt(10, 20, 160, 120);
        controller.pause();
        assertFalse("pause releases the camera", cameraOpen(view));
        controller.resume();
        assertTrue(cameraOpen(view));
        end.run();
        List<CameraGLView> views = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), views);
        assertEquals(List.of(), views);
    }

    @Test
    public void cameraPreviewOverlayFollowsTheActivity() {
        // The three publishers run one after another on one activity, so each EndPreview must
        // remove its view or the next shownAt would find two.
        DirectShowPublisher socket = new DirectShowPublisher(activity);
        preview(socket::SetViewLayout, socket::StartPreview, socket::EndPreview);
        LiveStreamPublisher rtmp = new LiveStreamPublisher(activity);
        preview(rtmp::SetViewLayout, rtmp::StartPreview, rtmp::EndPreview);
        VideoRecordUploader recorder = new VideoRecordUploader(activity);
        preview(recorder::SetViewLayout, recorder::StartPreview, recorder::EndPreview);

        recorder.SetViewLayout(10, 20, 160, 120);
        recorder.StartPreview();
        // With two cameras, 1 - first is the other id: if the preview opened camera 0,
        // ChangeCamera must open camera 1, and the other way round, while moving the view to 5, 6,
        // 80, 60.
        int first = ShadowCamera.getLastOpenedCameraId();
        recorder.ChangeCamera(5, 6, 80, 60);
        shownAt(5, 6, 80, 60);
        assertEquals(1 - first, ShadowCamera.getLastOpenedCameraId());
        recorder.CheckCamera();
        recorder.EndPreview();
    }

    @Test
    public void previewCallsQueuedBehindAnEndDoNotCrash() throws Exception {
        DirectShowPublisher socket = new DirectShowPublisher(activity);
        LiveStreamPublisher rtmp = new LiveStreamPublisher(activity);
        VideoRecordUploader recorder = new VideoRecordUploader(activity);
        // Each publisher gets an end before any start, then a start, then another end; the
        // recorder also gets CheckCamera and ChangeCamera in between. All of them run on a thread
        // that is not the main one.
        List<Runnable> calls = List.of(socket::EndPreview, socket::StartPreview, socket::EndPreview,
                rtmp::EndPreview, rtmp::StartPreview, rtmp::EndPreview, recorder::EndPreview,
                recorder::StartPreview, recorder::CheckCamera, () -> recorder.ChangeCamera(0, 0, 80, 60),
                recorder::EndPreview);
        socket.SetViewLayout(0, 0, 160, 120);
        rtmp.SetViewLayout(0, 0, 160, 120);
        recorder.SetViewLayout(0, 0, 160, 120);
        Thread unity = new Thread(() -> calls.forEach(Runnable::run));
        unity.start();
        unity.join();
        // Idling the main looper runs whatever the background calls posted there before the tree
        // is checked; after every start has been matched by an end, no camera view may remain.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<CameraGLView> views = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), views);
        assertEquals(List.of(), views);
    }

    @Test
    public void cameraAndMicrophoneAreRecordedToAFile() throws Exception {
        VideoRecordUploader recorder = new VideoRecordUploader(activity);
        recorder.SetViewLayout(0, 0, 160, 120);
        recorder.StartPreview();
        // The video size is set after the preview starts but before recording; the test then waits
        // until the file holds data rather than sleeping for a fixed time.
        recorder.SetVideoSize(320, 240);
        File file = new File(folder.getRoot(), "camera.mp4");
        recorder.StartRecord(file.getPath());
        Host.await("recorded audio", 10000, () -> file.length() > 0);
        recorder.EndRecord();
        // A recording that starts and ends normally leaves no last info.
        assertNull(recorder.GetLastInfo());

        // The folder missing does not exist, so the start fails; StartRecord does not throw, and
        // the error text is kept for GetLastInfo.
        recorder.StartRecord(folder.getRoot() + "/missing/camera.mp4");
        assertNotNull("the error is kept", recorder.GetLastInfo());
        recorder.EndPreview();
    }

    @Test
    public void unityFramesAreRecordedToAFile() throws Exception {
        UnityPluginUtil.InitUnityContext();
        VideoUploader recorder = new VideoUploader(activity);
        recorder.SetFrameCallback("Obj", "Rec");
        // Outside a recording, AddCameraFrame returns the texture id through the frame callback at
        // once, as Obj.Rec: 3.
        recorder.AddCameraFrame(3);
        assertEquals("not recording: the texture comes straight back", List.of("Obj.Rec: 3"), Host.unity());

        recorder.SetTextureClip(0, 0, 320, 240, 640, 480);
        recorder.SetVideoSize(320, 240);
        File file = new File(folder.getRoot(), "unity.mp4");
        recorder.StartRecord(file.getPath());
        recorder.AddCameraFrame(7);
        // While recording, the id still comes back, but not synchronously, so the test waits for
        // it.
        Host.await("texture back", 5000, () -> Host.unity().contains("Obj.Rec: 7"));
        Host.await("recorded audio", 10000, () -> file.length() > 0);
        recorder.EndRecord();
        // EndRecord reports Video Record End through the callback and also leaves that text as the
        // last info.
        Host.await("end", 5000, () -> Host.unity().contains("Obj.Rec: Video Record End"));
        assertEquals("Video Record End", recorder.GetLastInfo());

        // Pausing the activity during a recording ends it. A second Video Record End must appear
        // after the first, which shows as lastIndexOf being greater than indexOf.
        recorder.StartRecord(new File(folder.getRoot(), "paused.mp4").getPath());
        controller.pause();
        Host.await("pause ends it", 5000, () -> Host.unity().lastIndexOf("Obj.Rec: Video Record End")
                > Host.unity().indexOf("Obj.Rec: Video Record End"));
    }

    @Test
    public void renderThreadRunsEventsInOrderUntilStopped() throws Exception {
        // Both the render thread and the test thread touch seen, hence the copy-on-write list;
        // accept sets what onCreate returns.
        List<String> seen = new CopyOnWriteArrayList<>();
        boolean[] accept = {true};
        WB_RenderThread.RenderEventListener listener = new WB_RenderThread.RenderEventListener() {
            public boolean onCreate(WB_RenderThread thread) {
                seen.add("create");
                return accept[0];
            }

            public void onRender(WB_RenderThread thread, int what) {
                seen.add("render " + what);
            }

            public void onDestroy(WB_RenderThread thread) {
                seen.add("destroy");
            }
        };
        WB_RenderThread render = new WB_RenderThread(listener);
        Thread thread = new Thread(render);
        // An event and a render request queued before the thread starts are kept and run after
        // onCreate, in the order given and ahead of b, which is queued later.
        render.queueEvent(() -> seen.add("a"));
        render.requestRender(5);
        thread.start();
        render.queueEvent(() -> seen.add("b"));
        // Four entries means create, a, render 5 and b have run; stop then makes the thread call
        // onDestroy and return.
        Host.await("events", 5000, () -> seen.size() == 4);
        render.stop();
        thread.join(5000);
        assertEquals(List.of("create", "a", "render 5", "b", "destroy"), seen);

        seen.clear();
        // When onCreate returns false, the thread ends without running the queued event or calling
        // onDestroy.
        accept[0] = false;
        WB_RenderThread refused = new WB_RenderThread(listener);
        refused.queueEvent(() -> seen.add("a"));
        Thread second = new Thread(refused);
        second.start();
        second.join(5000);
        assertFalse(second.isAlive());
        assertEquals(List.of("create"), seen);
    }
}
