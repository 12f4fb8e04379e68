/*
 * Working replacement for serenegiant's MediaMuxerWrapper (outside code, written here from its
 * callers): the encoders made on it hand their tracks and samples either to an MPEG-4 file through
 * android.media.MediaMuxer, or to a MediaPublisher, which is given the video size and started with
 * the url once every encoder has its track, and stopped when every encoder has ended.
 */
package com.serenegiant.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MediaMuxerWrapper {
    private static final String TAG = "MediaMuxerWrapper";

    public interface MediaPublisher {
        void start(String url) throws IOException;

        void stop();

        int addTrack(MediaFormat format);

        void setVideoResolution(int width, int height);

        void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo);
    }

    private final MediaMuxer mMuxer;
    private final String mUrl;
    private final MediaPublisher mPublisher;
    private final List<MediaEncoder> mEncoders = new ArrayList<>();
    private int mTrackCount, mEndedCount;
    private boolean mIsStarted;

    public MediaMuxerWrapper(String path) throws IOException {
        // The argument is the output file's full path, unlike serenegiant's wrapper, which takes
        // only an extension and makes a dated file under the movies folder.
        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mUrl = null;
        mPublisher = null;
    }

    public MediaMuxerWrapper(String url, MediaPublisher publisher) {
        mMuxer = null;
        mUrl = url;
        mPublisher = publisher;
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : mEncoders)
            encoder.prepare();
    }

    public void startRecording() {
        for (MediaEncoder encoder : mEncoders)
            encoder.startRecording();
    }

    public void stopRecording() {
        for (MediaEncoder encoder : mEncoders)
            encoder.stopRecording();
    }

    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    public int getAudioSessionId() {
        for (MediaEncoder encoder : mEncoders)
            if (encoder instanceof MediaAudioEncoder)
                return ((MediaAudioEncoder) encoder).getAudioSessionId();
        return 0;
    }

    /*package*/ void addEncoder(MediaEncoder encoder) {
        // Any number of encoders of any kind is taken, unlike serenegiant's wrapper, which throws
        // when a second video or audio encoder is added.
        mEncoders.add(encoder);
    }

    /*package*/ synchronized int addTrack(MediaFormat format) {
        int track = mMuxer != null ? mMuxer.addTrack(format) : mPublisher.addTrack(format);
        if (++mTrackCount == mEncoders.size()) {
            try {
                if (mMuxer != null) {
                    mMuxer.start();
                } else {
                    for (MediaEncoder encoder : mEncoders)
                        if (encoder instanceof MediaVideoEncoder)
                            mPublisher.setVideoResolution(((MediaVideoEncoder) encoder).getWidth(),
                                    ((MediaVideoEncoder) encoder).getHeight());
                    mPublisher.start(mUrl);
                }
                mIsStarted = true;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "start:", e);
            }
            notifyAll();
        }
        return track;
    }

    /**
     * Lets an encoder's drain thread wait, at most timeoutMs, until every track is added.
     */
    /*package*/ synchronized boolean waitStarted(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (!mIsStarted && mTrackCount < mEncoders.size() && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        return mIsStarted;
    }

    /*package*/ synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf,
            MediaCodec.BufferInfo bufferInfo) {
        if (!mIsStarted)
            return;
        if (mMuxer != null) {
            // a file keeps the codec config in its track format, a publisher sends it on
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                mMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        } else {
            mPublisher.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }

    /*package*/ synchronized void encoderEnded() {
        if (++mEndedCount < mEncoders.size())
            return;
        if (mMuxer != null) {
            if (mIsStarted)
                mMuxer.stop();
            mMuxer.release();
        } else {
            mPublisher.stop();
        }
        mIsStarted = false;
    }
}
