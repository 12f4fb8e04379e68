/*
 * Working replacement for serenegiant's MediaVideoEncoder (outside code, written here from its
 * callers): H.264 from an input surface of the given size, which the frame source draws on and
 * then calls frameAvailableSoon.
 */
package com.serenegiant.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.serenegiant.ui.CameraGLView;

import java.io.IOException;

public class MediaVideoEncoder extends MediaEncoder implements CameraGLView.OnFrameAvailableListener {
    private static final String MIME_TYPE = "video/avc";
    private static final float BPP = 0.25f;
    private static final int FRAME_RATE = 25;
    private static final int KEY_FRAME_SEC = 1;

    private final int mWidth, mHeight, mBitRate, mKeyFrameSec, mFrameRate;
    private Surface mSurface;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        this(muxer, listener, width, height, (int) (BPP * FRAME_RATE * width * height), KEY_FRAME_SEC,
                FRAME_RATE);
    }

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height,
            int bitRate, int keyFrameSec, int frameRate) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mKeyFrameSec = keyFrameSec;
        mFrameRate = frameRate;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mKeyFrameSec);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();
        prepared();
    }

    public Surface getEncoderSurface() {
        return mSurface;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public void onFrameAvailable() {
        frameAvailableSoon();
    }

    @Override
    protected void signalEndOfInputStream() {
        mMediaCodec.signalEndOfInputStream();
    }

    @Override
    protected void release() {
        super.release();
        if (mSurface != null)
            mSurface.release();
    }
}
