/*
 * Adapts a muxer's publisher interface onto SocketConnection and relays its callbacks to an
 * optional chat handler. start creates the connection using the resolution last set, then spawns a
 * thread that connects and idles in WorkerLoop until stop. After stop, that thread ends AAC
 * playback and disconnects. Encoded samples go to sendVideo or sendAudio by the track id returned
 * from addTrack. After login with a positive channel number, received chat data is fed to an
 * AACPlayer.
 */
package com.selrifen.glviewlibrary;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.serenegiant.encoder.MediaMuxerWrapper;
import com.selrifen.glviewlibrary.extend.ChatPublisher;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SocketPublisher implements MediaMuxerWrapper.MediaPublisher, SocketConnection.ReceiveHandler {

	public static final String ERR_CONNECT = "failed to connect to server !";
	private static final int AUDIO_CHANNEL_NUM = 1;
	
	private SocketConnection 	m_Connection;
	private boolean				m_End;
	private Object				m_Sync;
	private String				m_server;
	private int					m_port;

	private byte[]				m_Check;
	private String				m_Error;
	private AACPlayer			m_aacPlayer;
	private int					m_videoWidth;
	private int					m_videoHeight;
	
	private boolean				m_first;

	/**
	 * Must be set before a successful login, because OnLogin reads its audio session id.
	 */
	private MediaMuxerWrapper mMuxer;
	private ChatPublisher.NetworkHandler			mChatHandler;

	public String getError() {
		return m_Error;
	}
	public SocketPublisher(String server, int port, byte[] checkcode) {
		m_server = server;
		m_port = port;
		m_Check = checkcode;
		m_Sync = new Object();
		m_Error = null;
	}

	public SocketPublisher(String server, int port, byte[] checkcode,ChatPublisher.NetworkHandler handler) {
		m_server = server;
		m_port = port;
		m_Check = checkcode;
		m_Sync = new Object();
		m_Error = null;
		mChatHandler = handler;
	}


	public void setMuxer(MediaMuxerWrapper muxer){
		mMuxer = muxer;
	}
	
	@Override
	public void start(String url) throws IOException {
		// Only the first call creates a connection. setVideoResolution must come before start,
		// because the format packet uses the values copied here.
		if (m_Connection == null) {
			m_Connection = new SocketConnection(this, m_Check, m_videoWidth, m_videoHeight, AUDIO_CHANNEL_NUM);
			m_End = false;
			Thread thd = new Thread(new Runnable() {
				@Override
				public void run() {
					if (!m_Connection.connect(m_server, m_port)) {
						m_Error = ERR_CONNECT;
					}
					else {
						WorkerLoop();
						if (m_aacPlayer != null) {
							m_aacPlayer.writeEOS();
						}
						m_Connection.disconnect();
					}
				}
			});
			thd.start();	
	
		}
	}

	@Override
	public void stop() {
		m_End = true;
		synchronized(m_Sync) {
			m_Sync.notify();
		}
	}

	public static final String VCODEC = "video/avc";

	private static final int VIDEO_TRACK = 100;
	private static final int AUDIO_TRACK = 101;

	@Override
	public int addTrack(MediaFormat format) {

		// Any mime type other than "video/avc" is treated as audio.
		return format.getString(MediaFormat.KEY_MIME).contentEquals(VCODEC) ? VIDEO_TRACK : AUDIO_TRACK;
	}

	@Override
	public void setVideoResolution(int width, int height) {
		m_videoWidth = width; m_videoHeight = height;
	}

	@Override
	public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
		
		// Expects start to have created m_Connection already.
		if (m_End) return;
		
		if (trackIndex == VIDEO_TRACK) {
			m_Connection.sendVideo(byteBuf, bufferInfo);
		}
		else if (trackIndex == AUDIO_TRACK) {
			m_Connection.sendAudio(byteBuf, bufferInfo);
		}
	}
	

	/**
	 * Holds the connection thread alive. stop notifies m_Sync for a prompt exit, and otherwise
	 * m_End is rechecked every 100 ms.
	 */
	void WorkerLoop() {
		while (!m_End) {
			synchronized(m_Sync) {
				try {
					m_Sync.wait(100);
				}
				catch(InterruptedException ex) {
					
				}
			}
		}
	}

    @Override
    public void OnConnect() {
		if (mChatHandler!=null){
			mChatHandler.OnConnect();
		}
    }

    @Override
    public void OnLogin(boolean isOK, int channelNum) {
		Log.d("uuu","OnLogin Socketpublisher");
		if (m_End) return;
		if (isOK && channelNum>0) {
			m_first = true;
			m_aacPlayer = new AACPlayer(channelNum, mMuxer.getAudioSessionId());
			m_aacPlayer.Start();
		}
		if (mChatHandler!=null){
			mChatHandler.OnLogin(isOK);
		}
    }

    @Override
    public void OnChatData(long stamp, byte[] data, int offset, int len) {
		if (m_End) return;
		if (m_aacPlayer != null && len>0) {
			int flag = 0;
			// Marks only the first chunk as codec config, and only when it is 2 bytes long.
			if (m_first) {
				if (len == 2) {
					flag = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
				}
				m_first = false;
			}
			m_aacPlayer.writeSample(flag, stamp, data, offset, len);
		}
    }

    @Override
    public void OnDisconnect() {
		if (mChatHandler!=null){
			mChatHandler.OnDisconnect();
		}
    }

    @Override
    public boolean OnError(IOException ex) {
		m_Error = ex.getMessage();
		if (mChatHandler!=null){
			mChatHandler.OnError(ex);
		}
		// Returning false moves the connection to Error, which stops its worker.
		return false;
    }
}
