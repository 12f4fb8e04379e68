/*
 * Working replacement for serenegiant's MediaEncoder (outside code, written here from its callers):
 * a MediaCodec with a drain thread that takes its output to the muxer while recording. After
 * stopRecording it waits a bounded time for the end of stream, then releases the codec and tells
 * the listener and the muxer.
 */
package com.serenegiant.encoder;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "MediaEncoder";
    protected static final int TIMEOUT_USEC = 10000;
    private static final long DRAIN_WAIT_MS = 20;
    private static final long EOS_WAIT_MS = 1000;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final Object mSync = new Object();
    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected MediaCodec mMediaCodec;
    protected volatile boolean mIsCapturing;
    protected volatile boolean mRequestStop;
    private int mRequestDrain;
    private int mTrackIndex = -1;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        // A null listener is taken and then skipped, unlike serenegiant's encoder, whose
        // constructor throws NullPointerException for a null listener or muxer. A null muxer fails
        // here too, at addEncoder.
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    /**
     * Makes and starts the codec, then tells the listener and starts the drain thread.
     */
    /*package*/ abstract void prepare() throws IOException;

    protected void prepared() {
        if (mListener != null)
            mListener.onPrepared(this);
        // The drain thread starts here, once the codec is ready, unlike serenegiant's encoder,
        // which starts it in its constructor.
        new Thread(this, getClass().getSimpleName()).start();
    }

    /*package*/ void startRecording() {
        synchronized (mSync) {
            if (mRequestStop)
                return;
            mIsCapturing = true;
            mSync.notifyAll();
        }
    }

    /*package*/ void stopRecording() {
        synchronized (mSync) {
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    /**
     * Asks the drain thread for one more pass; true only while recording.
     */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop)
                return false;
            mRequestDrain++;
            mSync.notifyAll();
        }
        return true;
    }

    protected abstract void signalEndOfInputStream();

    @Override
    public void run() {
        try {
            synchronized (mSync) {
                while (!mIsCapturing && !mRequestStop)
                    mSync.wait();
            }
            while (true) {
                synchronized (mSync) {
                    if (mRequestDrain == 0 && !mRequestStop)
                        mSync.wait(DRAIN_WAIT_MS);
                    if (mRequestDrain > 0)
                        mRequestDrain--;
                }
                if (mRequestStop)
                    break;
                drain(0);
            }
            if (mIsCapturing) {
                signalEndOfInputStream();
                drain(EOS_WAIT_MS);
            }
        } catch (InterruptedException e) {
        } catch (RuntimeException e) {
            Log.e(TAG, "drain:", e);
        } finally {
            release();
        }
    }

    /**
     * Takes every ready output buffer to the muxer; with waitMs above 0 it goes on until the end
     * of stream or that time is over.
     */
    private void drain(long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mMediaCodec.getOutputFormat());
                mMuxer.waitStarted(EOS_WAIT_MS);
            } else if (index >= 0) {
                ByteBuffer data = mMediaCodec.getOutputBuffer(index);
                if (data != null && mBufferInfo.size > 0 && mTrackIndex >= 0) {
                    data.limit(mBufferInfo.offset + mBufferInfo.size).position(mBufferInfo.offset);
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return;
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && System.currentTimeMillis() >= end) {
                return;
            }
        }
    }

    protected void release() {
        mIsCapturing = false;
        try {
            mMediaCodec.stop();
            mMediaCodec.release();
        } catch (RuntimeException e) {
            Log.e(TAG, "release:", e);
        }
        try {
            if (mListener != null)
                mListener.onStopped(this);
        } catch (RuntimeException e) {
            Log.e(TAG, "onStopped:", e);
        }
        mMuxer.encoderEnded();
    }
}
