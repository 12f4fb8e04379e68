/*
 * Feeds the encoder's muxer output into an UnblockSocketConnection. start builds the connection
 * from the stored server, check code and the resolution set by setVideoResolution, and
 * writeSampleData forwards each sample by track. The class is also the connection's
 * ReceiveHandler: after a successful login it starts an AACPlayer for the server's chat audio, and
 * it relays connect, login, disconnect and error events to an optional
 * ChatPublisher.NetworkHandler. Once stop sets m_End, later samples, login replies and chat data
 * are ignored.
 */
package com.selrifen.glviewlibrary;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.serenegiant.encoder.MediaMuxerWrapper;
import com.selrifen.glviewlibrary.extend.ChatPublisher;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UnblockSocketPublisher implements MediaMuxerWrapper.MediaPublisher, UnblockSocketConnection.ReceiveHandler {
    public final static String VCODEC = "video/avc";

    private UnblockSocketConnection m_conn;
    private String m_server;
    private int m_port;
    private byte[] m_Check;
    private Object m_Sync;
    private String m_Error;
    private boolean m_End;
    /**
     * True from login until the first chat message, which counts as codec config when it is 2
     * bytes long.
     */
    private boolean m_first;

    private AACPlayer m_aacPlayer;
    private int m_videoWidth, m_videoHeight;
    /**
     * Ids handed out by addTrack and matched in writeSampleData.
     */
    private final static int VIDEO_TRACK = 100;
    private final static int AUDIO_TRACK = 101;
    private final static int AUDIO_CHANNEL_NUM = 1;
    private MediaMuxerWrapper mMuxer;

    private ChatPublisher.NetworkHandler mChatHandler;

    public String getError() {
        return m_Error;
    }

    public UnblockSocketPublisher(String server, int port, byte []checkcode) {
        m_server = server;
        m_port = port;
        m_Check = checkcode;
        m_Sync = new Object();
        m_Error = null;
    }

    public UnblockSocketPublisher(String server,
                                  int port, byte []checkcode,
                                  ChatPublisher.NetworkHandler handler) {
        m_server = server;
        m_port = port;
        m_Check = checkcode;
        m_Sync = new Object();
        m_Error = null;
        mChatHandler = handler;
    }

    public void setMuxer(MediaMuxerWrapper muxer) {
        mMuxer = muxer;
    }

    ////////////////////////////////// 以下是网络Publisher实现 ///////////////////////////
    // 开始推流
    @Override
    public void start(String url) throws IOException {
        // Only the first call creates a connection; setVideoResolution must run before it, because
        // the width and height are copied here.
        if (m_conn == null) {
            m_End = false;
            m_conn = new UnblockSocketConnection(this,
                m_Check, m_videoWidth, m_videoHeight, AUDIO_CHANNEL_NUM);
            m_conn.connect(m_server, m_port);
        }
    }

    // 停止推流
    @Override
    public void stop() {
        // m_End is set first so that samples arriving meanwhile are not queued; start must have
        // created m_conn.
        m_End = true;
        m_conn.disconnect();
    }

    @Override
    public int addTrack(MediaFormat format) {
        // 添加音视频轨
        return (format.getString(MediaFormat.KEY_MIME).contentEquals(VCODEC)) ? VIDEO_TRACK : AUDIO_TRACK;
    }

    @Override
    public void setVideoResolution(int width, int height) {
        // 网络发送时需要提供视频分辨率
        m_videoWidth = width;
        m_videoHeight = height;
    }

    // 网络发送时，音视频接收在这里做
    @Override
    public void writeSampleData(int trackIndex, ByteBuffer byteBuf,
                                MediaCodec.BufferInfo bufferInfo) {
        if (m_End) {
            return;
        }

        // 收到音视频接收，直接发送到服务器
        if (trackIndex == VIDEO_TRACK) {
            m_conn.sendVideo(byteBuf, bufferInfo);
        } else if (trackIndex == AUDIO_TRACK) {
            m_conn.sendAudio(byteBuf, bufferInfo);
        }

    }

    ////////////////////////////////// 以下是网络监听处理 ///////////////////////////
    // 网络Socket连接成功
    @Override
    public void OnConnect() {
        if (mChatHandler != null) {
            mChatHandler.OnConnect();
        }
    }

    // 发送登录消息后返回+播放接收到的聊天消息
    @Override
    public void OnLogin(boolean isOK, int channelNum) {
        Log.d("uuu", "OnLogin:"+m_End);
        if (m_End) {
            return;
        }
        Log.d("uuu", "OnLogin");
        // 播放聊天语音
        if (isOK && channelNum > 0) {
            m_first = true;
            m_aacPlayer = new AACPlayer(channelNum, mMuxer.getAudioSessionId());
            m_aacPlayer.Start();
        }

        if (mChatHandler != null) {
            Log.d("uuu", "OnLogin ok");
            mChatHandler.OnLogin(isOK);
        }
    }

    // 接收聊天语音数据
    @Override
    public void OnChatData(long stamp, byte[] data, int offset, int len) {
        if (m_End) {
            return;
        }

        if (m_aacPlayer != null && len > 0) {
            boolean sign = false;
            if (m_first) {
                // Only the first message after login is checked; if it is 2 bytes long it is
                // passed as codec config.
                sign = (len == 2);
                m_first = false;
            }
            m_aacPlayer.writeSample((sign) ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0, stamp, data, offset, len);
        }

    }

    // 断开网络Socket连接
    @Override
    public void OnDisconnect() {
        if (m_aacPlayer != null) {
            m_aacPlayer.writeEOS();
        }

        if (mChatHandler != null) {
            mChatHandler.OnDisconnect();
        }
    }

    // 网络Socket错误
    @Override
    public boolean OnError(IOException ex) {
        m_Error = ex.getMessage();
        if (mChatHandler != null) {
            mChatHandler.OnError(ex);
        }
        // Always false, so the connection moves to Error after the message is recorded.
        return false;
    }
}
