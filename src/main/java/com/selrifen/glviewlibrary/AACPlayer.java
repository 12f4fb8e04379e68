/*
 * Decodes queued AAC frames with a MediaCodec decoder and plays the PCM through a streaming
 * AudioTrack, using two urgent-audio threads. Callers push compressed frames with writeSample and
 * writeEOS into a concurrent queue; the PacketWriter thread takes them off and fills the decoder's
 * input buffers, while the TrackPlay thread drains decoded output into the track. Start must run
 * first, since it builds the format, track, decoder and both threads. Stop only raises the
 * threads' done flags, and the player thread releases the track and decoder itself when it
 * finishes.
 */
package com.selrifen.glviewlibrary;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AACPlayer {
    
    /**
     * Lifecycle seen through getWorkerState: None until Start, Working once both threads are
     * started, Error if Start failed, End after TrackPlay has released the track and decoder.
     */
    public static enum WorkerState {
        None,
        Working,
        End,
        Error
    }
    
    private static boolean DEBUG = false;
    private static final String TAG = "AACPlayer";

    private static final String ACODEC = MediaFormat.MIMETYPE_AUDIO_AAC;

    /**
     * MediaCodec dequeue timeouts are in microseconds, so each dequeue call waits at most 5 ms.
     */
    private static long TIMEOUT = 5000;
    private static int SAMPLES_PER_FRAME = 1024; // AAC: 1024 samples/frame per channel
    private static int FRAMES_PER_BUFFER = 25; // AAC: 25 frames/buffer
    /**
     * Fixed rate for both the decoder format and the track; a format change reported by the
     * decoder adjusts the track's playback rate instead.
     */
    private static int SAMPLE_RATE = 44100;

    private int m_channelNum;
    private AudioTrack m_track;
    private int m_sessionId;
    
    private PacketWriter m_writer;
    private Thread m_writerThread;
    private TrackPlay m_player;
    
    private MediaCodec m_decoder;
    private MediaFormat m_format;
    
    /**
     * Indexed by the indices that dequeueInputBuffer and dequeueOutputBuffer return; the output
     * array is fetched again on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] m_InputBuffers;
    private ByteBuffer[] m_OutputBuffers;
    
    private WorkerState m_wkState = WorkerState.None;
    /**
     * Hand-off queue between the caller's thread and PacketWriter; each entry holds its own copy
     * of the bytes.
     */
    private ConcurrentLinkedQueue<FramePacket> m_Frames;
    
    
    /**
     * One compressed frame from writeSample, or an empty end-of-stream marker from writeEOS; flag
     * goes unchanged to queueInputBuffer.
     */
    class FramePacket {
        int flag;
        long timestamp;
        byte[] data;
        
        boolean isEOS() { return (flag & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0; }
    }

    /**
     * Consumer side of the frame queue: it takes one packet at a time, waits on m_Lock while the
     * queue is empty, and once its loop ends queues an empty end-of-stream input so the decoder
     * can flush.
     */
    class PacketWriter implements Runnable {
        private Object m_Lock = new Object();
        private boolean m_isDone = false;
        
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // A packet from writeEOS has no data, so writePacket queues nothing for it and the
            // decoder's end-of-stream input comes from queueEnd after the loop.
            while (!m_isDone) {
                if (queueInput()) {
                    FramePacket pkt = m_Frames.poll();
                    
                    if (pkt != null)
                        writePacket(pkt);
                }
            }
            queueEnd();
        }

        void queueEnd() {
            int inIndex = -1;
            // Retries until an input buffer frees up; each try blocks at most TIMEOUT and the loop
            // never gives up.
            while (inIndex < 0) {
                inIndex = m_decoder.dequeueInputBuffer(TIMEOUT);
            }
            
            m_decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        public void notifyInput() {
            synchronized (m_Lock) {
                m_Lock.notify();
            }
        }

        /**
         * Sleeps up to 2 seconds when the queue is empty; notifyInput or Stop wakes it early. A
         * frame added between the empty check and the wait is picked up at the latest when the
         * wait times out.
         */
        boolean queueInput() {
            
            if (m_Frames.isEmpty()) {
                synchronized (m_Lock) {
                    try { m_Lock.wait(2000); } catch (InterruptedException e){ }
                }
            }
            
            return !m_Frames.isEmpty();
        }

        /**
         * Splits a packet across as many input buffers as its length needs, each chunk queued with
         * the packet's timestamp and flag. For example 5000 bytes with 4096-byte buffers go in as
         * 4096 then 904.
         */
        private void writePacket(FramePacket pkt) {
            if (pkt.isEOS()) {
                if (DEBUG) Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                m_isDone = true;
            }

            if (pkt.data.length > 0) {
                int dosz = 0;
                while (dosz < pkt.data.length) {

                    int inIndex = -1;
                    while (inIndex < 0) {
                        inIndex = m_decoder.dequeueInputBuffer(TIMEOUT);
                    }
                    
                    ByteBuffer aacbuf = m_InputBuffers[inIndex];
                    ((Buffer) aacbuf).clear();

                    // The clear above resets position to 0 so put starts at the front; the flip
                    // after it sets the limit to the bytes just written.
                    int insz = pkt.data.length - dosz;
                    if (insz > aacbuf.capacity()) insz = aacbuf.capacity();
                    aacbuf.put(pkt.data, dosz, insz);
                    dosz += insz;

                    ((Buffer) aacbuf).flip();

                    m_decoder.queueInputBuffer(inIndex, 0, insz, pkt.timestamp, pkt.flag);
                }
            }
        }

        /**
         * Waking a waiting queueInput lets the thread reach queueEnd without sitting out the
         * 2-second wait.
         */
        public void Stop() {
            m_isDone = true;
            notifyInput();
        }

        
    }

    /**
     * Drains decoded output into the track. On output end-of-stream, or Stop, it waits for the
     * writer to finish, then releases the track and the decoder and marks the player End.
     */
    class TrackPlay implements Runnable {
        /**
         * Reused by every dequeueOutputBuffer call; run checks its flags after each call to catch
         * output end of stream.
         */
        private BufferInfo m_BufferInfo = new BufferInfo();
        private boolean m_isDone = false;
        
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (!m_isDone){
                processDequeueBuffer();

                if ((m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (DEBUG) Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    m_isDone = true;
                }
            }
            // After Stop the writer may still be feeding the decoder and sends its end-of-stream
            // input last. Draining on lets it get input buffers until it is done.
            while (m_writerThread.isAlive())
                processDequeueBuffer();

            // By now the writer thread has exited, so no other thread still calls into the decoder
            // as it is released.
            m_track.stop();
            m_track.release();
            m_decoder.release();
            m_wkState = WorkerState.End;
        }

        /**
         * Waits up to TIMEOUT for one output event: a timeout does nothing, a format change
         * updates m_format and the playback rate, a buffers change refetches the array, and a real
         * index is copied to the track and handed back.
         */
        private void processDequeueBuffer() {
            int outIndex = m_decoder.dequeueOutputBuffer(m_BufferInfo, TIMEOUT);
            
            switch (outIndex) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                if (DEBUG) Log.d(TAG, "dequeueOutputBuffer timed out!");
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                if (DEBUG) Log.d(TAG, "New format " + m_decoder.getOutputFormat());
                m_format = m_decoder.getOutputFormat();
                m_track.setPlaybackRate(m_format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                if (DEBUG) Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                m_OutputBuffers = m_decoder.getOutputBuffers();
                break;
            default:
                ByteBuffer tmpBuffer = m_OutputBuffers[outIndex];

                // Copies size bytes from the buffer's current position; the clear after it resets
                // position and limit before the buffer goes back to the decoder.
                byte[] output = new byte[m_BufferInfo.size];
                tmpBuffer.get(output);
                ((Buffer) tmpBuffer).clear();
                
                if (output.length > 0) 
                    m_track.write(output, 0, output.length);
                m_decoder.releaseOutputBuffer(outIndex, false);
                break;
            }
        }
        
        /**
         * Ends the drain loop without waiting for output end of stream; run then keeps draining
         * until the writer exits and releases everything.
         */
        public void Stop() {
            m_isDone = true;
        }
    }
    
    /**
     * 8000 bits per second per channel, so 16000 for stereo; set as KEY_BIT_RATE in the decoder
     * format.
     */
    private int getBitRate(int channelNum) {
        return 8000*channelNum;
    }
    
    /**
     * Sizes the stream buffer for 25 frames of 16-bit PCM: mono 1024*25*1*2 = 51200 bytes, stereo
     * 102400. If the platform minimum is larger it rounds up, e.g. a minimum of 60000 gives
     * (58+1)*1024*2 = 120832. Any channel count other than 1 plays as stereo, and a positive
     * sessionId attaches the track to that session.
     */
    private void createTrack(int channelNum, int sessionId) {
        int channel_config = (channelNum == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int buffer_size = AudioTrack.getMinBufferSize(SAMPLE_RATE, channel_config, AudioFormat.ENCODING_PCM_16BIT);
        int target_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER * channelNum * 2;

        if (target_size < buffer_size)
            target_size = (buffer_size / SAMPLES_PER_FRAME + 1) * SAMPLES_PER_FRAME * 2;
        if (sessionId > 0)
            m_track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, channel_config, AudioFormat.ENCODING_PCM_16BIT, target_size, AudioTrack.MODE_STREAM, sessionId);
        else
            m_track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, channel_config, AudioFormat.ENCODING_PCM_16BIT, target_size, AudioTrack.MODE_STREAM);
    }

    /**
     * Describes the incoming stream as AAC-LC at 44100 Hz with the given channel count.
     */
    private void createFormat(int channelNum) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(ACODEC, SAMPLE_RATE, channelNum);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelNum);
        format.setInteger(MediaFormat.KEY_BIT_RATE, getBitRate(channelNum));
        
        m_format = format;
    }
    
    
    /**
     * Only stores settings and creates the queue; nothing is opened until Start.
     */
    public AACPlayer(int channelNum, int sessionId) {
        m_channelNum = channelNum;
        m_Frames = new ConcurrentLinkedQueue<FramePacket>();
        m_sessionId = sessionId;
    }
    
    /**
     * Order matters: the format must exist before configure, and buffer arrays are fetched only
     * after start. The threads start last. Any failure releases what was made and sets Error.
     */
    public void Start() {
        try {
            createFormat(m_channelNum);
            createTrack(m_channelNum, m_sessionId);
            
            m_decoder = MediaCodec.createDecoderByType(ACODEC);
            m_decoder.configure(m_format, null, null, 0);
            m_decoder.start();

            m_InputBuffers = m_decoder.getInputBuffers();
            m_OutputBuffers = m_decoder.getOutputBuffers();
            
            m_track.play();

            m_writer = new PacketWriter();
            m_writerThread = new Thread(m_writer);
            m_writerThread.start();
            
            m_player = new TrackPlay();
            // The player thread is not kept; it ends on its own and does the final release.
            new Thread(m_player).start();
            
            m_wkState = WorkerState.Working;
        } catch(Exception ex) {
            if (m_track != null) m_track.release();
            if (m_decoder != null) m_decoder.release();
            m_wkState = WorkerState.Error;
        }
    }
    
    /**
     * Copies count bytes from data at off, so the caller may reuse its array at once, then queues
     * the frame and wakes the writer. It needs m_writer, which exists only between Start and Stop.
     */
    public void writeSample(int flag, long time, byte[] data, int off, int count) {
        FramePacket frm = new FramePacket();
        frm.flag = flag;
        frm.timestamp = time;
        frm.data = new byte[count];
        System.arraycopy(data, off, frm.data, 0, count);
        m_Frames.add(frm);
        m_writer.notifyInput();
    }
    
    /**
     * Once the writer takes this packet it stops reading the queue and sends end of stream to the
     * decoder, whose output end of stream then stops the player.
     */
    public void writeEOS() {
        FramePacket frm = new FramePacket();
        frm.flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        frm.data = new byte[0];
        frm.timestamp = 0;
        m_Frames.add(frm);
        m_writer.notifyInput();
    }
    
    /**
     * Only signals both threads and returns at once; the track and decoder are released later by
     * the player thread. Frames the writer has not taken yet are dropped by the clear.
     */
    public void Stop() {
        if (m_writer != null) {
            m_writer.Stop();
            m_writer = null;
        }

        if (m_player != null) {
            m_player.Stop();
            m_player = null;
        }
        
        m_Frames.clear();
    }
    
    public WorkerState getWorkerState() { return m_wkState; }
}
