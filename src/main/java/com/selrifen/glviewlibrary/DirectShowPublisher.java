/*
 * Shows a camera preview inside the activity's content view and streams encoded camera video and
 * audio to a server through a muxer. SetViewLayout builds a hidden absolute layout holding a
 * CameraGLView on the UI thread; StartPreview shows it and resumes the camera, while EndPreview
 * ends any stream and removes the view. StartLive and StartLiveUnblock wire a socket publisher, a
 * MediaMuxerWrapper and video and audio encoders together, and the encoder listener links the
 * frame-accepting encoder to the camera view. Activity pause and resume events arrive through
 * StateListener.
 */
package com.selrifen.glviewlibrary;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.serenegiant.encoder.MediaAudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.encoder.MediaVideoEncoder;
import com.serenegiant.ui.CameraGLView;

import java.io.IOException;

public class DirectShowPublisher implements Unity3DActivity.StateListener {

    private Unity3DActivity mActivity;
    private MediaMuxerWrapper.MediaPublisher mPublisher;
    private AbsoluteLayout mLayout;
    private CameraGLView mCameraView;
    private MediaMuxerWrapper mMuxer;
    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * Registers for the activity's pause and resume callbacks at once; the view itself is built
     * later by SetViewLayout.
     */
    public DirectShowPublisher(Unity3DActivity act) {
        mActivity = act;
        mActivity.addListener(this);
        mPublisher = null;
        mLayout = null;
        mCameraView = null;
        mMuxer = null;
    }

    /**
     * Runs on the UI thread. Geometry is used only on first creation, so while the layout exists
     * later calls keep the old size and position; the null test here also stops a second queued
     * call from adding another layout.
     */
    private void createCameraView(int lf, int tp, int wd, int ht) {
        if (mLayout == null) {
            FrameLayout clay = mActivity.findViewById(android.R.id.content);
            mLayout = new AbsoluteLayout(mActivity);
            mLayout.setVisibility(View.GONE);
            clay.addView(mLayout);
            AbsoluteLayout.LayoutParams pam = new AbsoluteLayout.LayoutParams(
                    wd, ht, lf, tp);
            mCameraView = new CameraGLView(mActivity);
            mCameraView.setZOrderMediaOverlay(true);
            mLayout.addView(mCameraView, pam);
        }
    }

    /**
     * Returns at once and builds the view later on the UI thread, so a StartPreview called right
     * after may still find mLayout null and do nothing.
     */
    public void SetViewLayout(final int lf, final int tp, final int wd, final int ht) {
        if (mLayout == null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createCameraView(lf, tp, wd, ht);
                }
            });
    }

    /**
     * Must be set before StartLive or StartLiveUnblock, which hand these sizes to the video
     * encoder.
     */
    public void SetVideoSize(int vwd, int vht) {
        mVideoWidth = vwd;
        mVideoHeight = vht;
    }

    /**
     * The GL view is resumed only on the change from GONE to VISIBLE, so repeated calls do not
     * resume it twice.
     */
    private void startPreview() {
        if (mLayout.getVisibility() == View.GONE) {
            mLayout.setVisibility(View.VISIBLE);
            mCameraView.onResume();
        }
    }

    /**
     * Ends any live stream before the camera pauses, then drops the layout, so SetViewLayout must
     * run again before another preview.
     */
    private void endPreview() {
        endLive();

        if (mLayout.getVisibility() == View.VISIBLE) {
            mCameraView.onPause();
            mLayout.setVisibility(View.GONE);
        }

        FrameLayout clay = mActivity.findViewById(android.R.id.content);
        clay.removeView(mLayout);
        mLayout = null;
        mCameraView = null;
    }

    /**
     * Queues nothing unless the layout already exists when called.
     */
    public void StartPreview() {
        if (mLayout != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An EndPreview queued before this one may have removed the layout.
                    if (mLayout != null) startPreview();
                }
            });
    }

    public void EndPreview() {
        if (mLayout != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLayout != null) endPreview();
                }
            });
    }

    /**
     * The publisher must exist before the muxer, and the encoders register with the muxer before
     * prepare. An IOException ends what was built and is not reported to the caller.
     */
    public synchronized void StartLive(String server, int port, byte[] check) {
        try {
            SocketPublisher sockP = new SocketPublisher(server, port, check);
            mPublisher = sockP;

            String url = server + ":" + port;
            mMuxer = new MediaMuxerWrapper(url, mPublisher);
            sockP.setMuxer(mMuxer);
            // the encoders register themselves with the muxer
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener,
                    mVideoWidth, mVideoHeight);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (IOException ioe) {
            endLive();
        }
    }
    
    /**
     * Same sequence as StartLive, with an UnblockSocketPublisher as the publisher.
     */
    public synchronized void StartLiveUnblock(String server, int port, byte[] check) {
        try {
            UnblockSocketPublisher unsockP = new UnblockSocketPublisher(server, port, check);
            mPublisher = unsockP;

            String url = server + ":" + port;
            mMuxer = new MediaMuxerWrapper(url, mPublisher);
            unsockP.setMuxer(mMuxer);
            // the encoders register themselves with the muxer
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener,
                    mVideoWidth, mVideoHeight);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (IOException ioe) {
            endLive();
        }
    }

    /**
     * Clearing both fields makes a second call, from onPause or endPreview, do nothing.
     */
    private synchronized void endLive() {
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
            mPublisher = null;
        }
    }

    /**
     * onPrepared hands any encoder that implements the camera's frame listener to the camera view,
     * and onStopped detaches it; both use mCameraView, so they need the preview view to exist.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(MediaEncoder encoder) {
            if (encoder instanceof CameraGLView.OnFrameAvailableListener) {
                mCameraView.setFrameListener((CameraGLView.OnFrameAvailableListener) encoder);
            }
        }

        @Override
        public void onStopped(MediaEncoder encoder) {
            if (encoder instanceof CameraGLView.OnFrameAvailableListener) {
                mCameraView.setFrameListener(null);
            }
        }
    };

    /**
     * Only while the preview is shown does pausing end the stream and pause the camera.
     */
    @Override
    public void onPause() {
        if (mLayout != null && mLayout.getVisibility() == View.VISIBLE) {
            endLive();
            mCameraView.onPause();
        }
    }

    /**
     * Resumes only the camera; a stream ended by onPause is not restarted.
     */
    @Override
    public void onResume() {
        if (mLayout != null && mLayout.getVisibility() == View.VISIBLE)
            mCameraView.onResume();
    }

    /**
     * Calls StartLive with a fixed four-byte check value; TestLiveUnblock does the same through
     * StartLiveUnblock.
     */
    public void TestLive(String server, int port) {
        StartLive(server, port, new byte[] {1, 2, 3, 4});
    }

    public void TestLiveUnblock(String server, int port) {
        StartLiveUnblock(server, port, new byte[] { 1, 2, 3, 4 });
    }
}
