/*
 * Working replacement for serenegiant's MediaAudioEncoder (outside code, written here from its
 * callers): AAC-LC, mono, 44.1 kHz, fed from an AudioRecord on the microphone in pieces that fit
 * the codec's input buffers, with the end of stream queued when recording stops.
 */
package com.serenegiant.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaAudioEncoder extends MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int SAMPLES_PER_FRAME = 1024;

    private AudioRecord mAudioRecord;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minSize, SAMPLES_PER_FRAME * 2 * 4));
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            throw new IOException("microphone not available");
        prepared();
    }

    public int getAudioSessionId() {
        return mAudioRecord != null ? mAudioRecord.getAudioSessionId() : 0;
    }

    @Override
    void startRecording() {
        super.startRecording();
        if (mIsCapturing)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    capture();
                }
            }, "AudioCapture").start();
    }

    private void capture() {
        byte[] pcm = new byte[SAMPLES_PER_FRAME * 2];
        long startNs = System.nanoTime();
        long samples = 0;
        mAudioRecord.startRecording();
        try {
            while (mIsCapturing && !mRequestStop) {
                int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                if (index < 0)
                    continue;
                ByteBuffer input = mMediaCodec.getInputBuffer(index);
                int size = mAudioRecord.read(pcm, 0, Math.min(pcm.length, input.capacity()));
                if (size < 0)
                    size = 0;
                input.clear();
                input.put(pcm, 0, size);
                mMediaCodec.queueInputBuffer(index, 0, size,
                        (startNs / 1000) + samples * 1000000L / SAMPLE_RATE, 0);
                samples += size / 2;
                frameAvailableSoon();
                // the microphone's pace: never ahead of the clock
                long aheadMs = samples * 1000 / SAMPLE_RATE - (System.nanoTime() - startNs) / 1000000;
                if (aheadMs > 0)
                    Thread.sleep(aheadMs);
            }
            int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0)
                mMediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } catch (RuntimeException | InterruptedException e) {
            // the codec was released under us
        } finally {
            mAudioRecord.stop();
            mAudioRecord.release();
        }
    }

    /**
     * Empty here, unlike serenegiant's encoder, whose base signalEndOfInputStream queues an empty
     * end-of-stream input buffer itself; in this stub the capture thread queues that buffer once
     * its loop sees the stop.
     */
    @Override
    protected void signalEndOfInputStream() {
        // the capture thread queues the end of stream once it sees the stop
    }
}
