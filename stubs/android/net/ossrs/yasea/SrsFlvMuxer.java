/*
 * Plain stand-in for yasea's FLV muxer and RTMP client (a full RTMP handshake and chunk stream would
 * outgrow RtmpHandler, its only caller). It connects a TCP socket to the rtmp url's host and port
 * (1935 when none is given), sends the url's path as a first line, then each sample as an FLV tag
 * (type, 24-bit size, timestamp, stream id 0, AAC or AVC tag body, previous tag size), and tells
 * the handler connecting, connected, stopped and disconnected.
 */
package net.ossrs.yasea;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import net.ossrs.yasea.rtmp.RtmpPublisher;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public class SrsFlvMuxer {
    private static final String TAG = "SrsFlvMuxer";
    private static final int VIDEO_TRACK = 100;
    private static final int AUDIO_TRACK = 101;
    private static final int TAG_AUDIO = 8;
    private static final int TAG_VIDEO = 9;
    private static final byte[] STOP = new byte[0];

    private final RtmpPublisher.EventHandler mHandler;
    private final LinkedBlockingQueue<byte[]> mTags = new LinkedBlockingQueue<>();
    private long mStartUs = -1;

    public SrsFlvMuxer(RtmpPublisher.EventHandler handler) {
        mHandler = handler;
    }

    public void start(final String rtmpUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                publish(rtmpUrl);
            }
        }, TAG).start();
    }

    /** Ends the connection; tags not sent yet are dropped. */
    public void stop() {
        mTags.clear();
        mTags.add(STOP);
    }

    public int addTrack(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME).startsWith("video/") ? VIDEO_TRACK : AUDIO_TRACK;
    }

    public void setVideoResolution(int width, int height) {
        // This only logs the size, unlike yasea's muxer, which keeps it for the stream's metadata.
        Log.i(TAG, "video " + width + "x" + height);
    }

    public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        boolean video = trackIndex == VIDEO_TRACK;
        boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        byte[] head = video
                ? new byte[] {(byte) ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 0x17 : 0x27),
                        (byte) (config ? 0 : 1), 0, 0, 0}
                : new byte[] {(byte) 0xAE, (byte) (config ? 0 : 1)};
        int size = head.length + bufferInfo.size;
        synchronized (this) {
            if (mStartUs < 0)
                mStartUs = bufferInfo.presentationTimeUs;
        }
        long ms = Math.max(0, (bufferInfo.presentationTimeUs - mStartUs) / 1000);
        ByteBuffer tag = ByteBuffer.allocate(11 + size + 4);
        tag.put((byte) (video ? TAG_VIDEO : TAG_AUDIO));
        tag.put((byte) (size >> 16)).put((byte) (size >> 8)).put((byte) size);
        tag.put((byte) (ms >> 16)).put((byte) (ms >> 8)).put((byte) ms).put((byte) (ms >> 24));
        tag.put(new byte[3]).put(head);
        // The sample goes in with its bytes as the codec gave them, unlike yasea, which splits
        // H.264 output into NAL units and builds the AVC sequence header itself.
        ByteBuffer sample = byteBuf.duplicate();
        sample.limit(bufferInfo.offset + bufferInfo.size).position(bufferInfo.offset);
        tag.put(sample).putInt(11 + size);
        mTags.add(tag.array());
    }

    private void publish(String rtmpUrl) {
        mHandler.onRtmpConnecting("connecting " + rtmpUrl);
        Socket socket = new Socket();
        try {
            URI uri = URI.create(rtmpUrl);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.write((uri.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            mHandler.onRtmpConnected("connected " + rtmpUrl);
            for (byte[] tag = mTags.take(); tag != STOP; tag = mTags.take()) {
                out.write(tag);
                if (mTags.isEmpty())
                    out.flush();
            }
            mHandler.onRtmpStopped("stopped");
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            Log.e(TAG, "publish: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
            mHandler.onRtmpDisconnected("disconnected");
        }
    }
}
