/*
 * Plain stand-in for serenegiant's CameraGLView (the camera device and its preview renderer are not
 * rebuilt here): a GLSurfaceView that opens android.hardware.Camera on onResume and releases it on
 * onPause, tells its listener of each preview frame, switches front/back on ChangeCamera and
 * reopens a lost camera on CheckCamera. The preview itself is not drawn.
 */
package com.serenegiant.ui;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class CameraGLView extends GLSurfaceView {
    private static final String TAG = "CameraGLView";
    /** Kept across views, so a view made after ChangeCamera opens the chosen camera. */
    private static int sCameraId = 0;

    public interface OnFrameAvailableListener {
        void onFrameAvailable();
    }

    private Camera mCamera;
    private boolean mResumed;
    private volatile OnFrameAvailableListener mFrameListener;

    public CameraGLView(Context context) {
        super(context);
    }

    public void setFrameListener(OnFrameAvailableListener listener) {
        mFrameListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        openCamera();
    }

    @Override
    public void onPause() {
        mResumed = false;
        releaseCamera();
        super.onPause();
    }

    public void ChangeCamera() {
        int count = Camera.getNumberOfCameras();
        if (count > 1) {
            sCameraId = (sCameraId + 1) % count;
            if (mCamera != null) {
                releaseCamera();
                openCamera();
            }
        }
    }

    public void CheckCamera() {
        if (mResumed && mCamera == null)
            openCamera();
    }

    private void openCamera() {
        try {
            mCamera = Camera.open(sCameraId);
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    OnFrameAvailableListener listener = mFrameListener;
                    if (listener != null)
                        listener.onFrameAvailable();
                }
            });
            mCamera.startPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera " + sCameraId + " not available", e);
            mCamera = null;
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
