/*
 * Streams live video and audio from Unity textures to a socket server: a U2d_Drawer draws the
 * given textures into the video encoder's input surface, audio and video encoders feed a muxer,
 * and the muxer passes output to a SocketPublisher or UnblockSocketPublisher. SetVideoSize,
 * SetTextureClip and SetFrameCallback are meant to precede StartLive or StartLiveUnblock. Network
 * callbacks through mNetHandler then drive the session: a successful login runs startChat, which
 * creates the renderer and starts recording, while a failed login or error runs endLive. Status
 * strings and texture ids return to Unity by UnitySendMessage, and synchronized blocks on the
 * instance order the hand-off of mMuxer, mEncoder and the encoder surface.
 */
package com.selrifen.glviewlibrary.extend;

import android.util.Log;

import com.serenegiant.encoder.MediaAudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.encoder.MediaVideoEncoder;
import com.serenegiant.glutils.U2D_GLDrawer;
import com.unity3d.player.UnityPlayer;
import com.selrifen.glviewlibrary.SocketPublisher;
import com.selrifen.glviewlibrary.UnblockSocketPublisher;

import java.io.IOException;
import java.nio.charset.Charset;

public class ChatPublisher {

	private static final String TAG = "Chat Publisher";

	private static final String CHAT_CONN   = "Chat Live Connected";
	private static final String CHAT_LOGIN  = "Chat Live Login"; 
	private static final String END_LIVE    = "Chat Live End";
	private static final String ERROR_CHAT  = "Chat Live Error";

	private int mVideoWidth;
	private int mVideoHeight;
	private U2d_Drawer mRender;
	private int mBitRate;
	private int mKeyFrameSec;
	private int mFrameRate;

	private String mObjName;
	private String mMtdName;

	/**
	 * Holds the encoder surface when the encoder is prepared before the renderer exists;
	 * startRender attaches it and clears it.
	 */
	Object mEncodeSurface;
	/**
	 * Set only by SetTextureClip; stays null if that is never called.
	 */
	float[] mTexMat;

	/**
	 * Set in onPrepared and cleared in onStopped; willRender reads it under the same lock.
	 */
	MediaVideoEncoder mEncoder;

	public interface NetworkHandler {
		public void OnConnect();
		public void OnLogin(boolean b);
		public void OnDisconnect();
		public void OnError(IOException e);
	};

	NetworkHandler mNetHandler = new NetworkHandler() {

		@Override
		public void OnConnect() {
			USendLiveConnect();
		}

		@Override
		public void OnLogin(boolean b) {
			// On success Unity is told first, then rendering and recording begin; on failure the
			// session is torn down before the error is sent.
			if ( b ) { 
                USendLiveLogin();
                startChat();
			} else {
				endLive();
                USendLiveError();
			}
		}

		@Override
		public void OnDisconnect() {
		}

		@Override
		public void OnError(IOException e) {	
			endLive();
			USendLiveError();
		}
	};


	/**
	 * Every send is skipped until SetFrameCallback sets an object name, and all use one method, so
	 * Unity tells texture ids from status strings by their text.
	 */
	void USendTexId( int texid ) {
		if ( mObjName == null )
			return;
		UnityPlayer.UnitySendMessage( mObjName,  mMtdName, String.valueOf(texid));
	}

	void USendLiveConnect() {
		if ( mObjName == null )
			return;
		UnityPlayer.UnitySendMessage( mObjName,  mMtdName, ChatPublisher.CHAT_CONN);
	}

	void USendLiveLogin() {
		if ( mObjName == null )
			return;
		UnityPlayer.UnitySendMessage( mObjName,  mMtdName, ChatPublisher.CHAT_LOGIN);
	}

	void USendLiveEnd() {
		if ( mObjName == null )
			return;
		UnityPlayer.UnitySendMessage( mObjName,  mMtdName, ChatPublisher.END_LIVE);
	}

	void USendLiveError() {
		if ( mObjName == null )
			return;
		UnityPlayer.UnitySendMessage( mObjName,  mMtdName, ChatPublisher.ERROR_CHAT);
	}

	/**
	 * Converts a pixel rectangle to normalized texture coordinates using float division, e.g. lf
	 * 0, bt 0, 640x360 inside a 1280x720 texture gives u0 0, v0 0, u1 0.5, v1 0.5.
	 */
	public void SetTextureClip( int lf, int bt, int width, int height, int texwidth, int texheight ) {
		float wd = texwidth;
		float ht = texheight;
		float u0 = lf / wd;
		float v0 = bt / ht;
		float u1 = (lf + width) / wd;
		float v1 = (bt + height) / ht;
		mTexMat = U2D_GLDrawer.getTexMatrix(u0, v0, u1, v1);
	}

	public void SetVideoSize( int vwd, int vht, int bitrate, int keysec, int framerate ) {
		mVideoWidth = vwd;
		mVideoHeight = vht;
		mBitRate = bitrate;
		mKeyFrameSec = keysec;
		mFrameRate = framerate;
	}

	private U2d_Drawer.U2DDrawerListner mRenderListener = new U2d_Drawer.U2DDrawerListner() {

		@Override
		public boolean willRender(int texid) {

			// With no encoder attached or when the encoder declines the frame, the texture id is
			// sent back to Unity at once and false is returned.
			boolean res = false;
			synchronized (ChatPublisher.this) {
				if (mEncoder != null)
					res = mEncoder.frameAvailableSoon();
			}

			if (!res)
			  USendTexId(texid);
			return res;
		}

		@Override
		public void onRender(int texid) {
			USendTexId(texid);
		}

		@Override
		public void onEnd(boolean isOk) {
			// The end is always reported; only a failed end also tears the session down.
			USendLiveEnd();
			if (!isOk)
				endLive();
		}

	};


	void startRender() {

		// The renderer uses the Unity GL context and display held by UnityPluginUtil.
		mRender = new U2d_Drawer(UnityPluginUtil.s_UContext,UnityPluginUtil.s_UDisplay,mRenderListener);
		mRender.setTexMatrix( mTexMat );
		if ( mEncodeSurface != null ) {
			mRender.setTarget(mEncodeSurface);
			mEncodeSurface = null;
		}
		mRender.start();
	}

	private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
		@Override
		public void onPrepared(final MediaEncoder encoder) {
			// Only the video encoder supplies an input surface; it goes to the renderer now if one
			// exists, otherwise it waits in mEncodeSurface.
			if (encoder instanceof MediaVideoEncoder) {
				mEncoder = (MediaVideoEncoder) encoder;
				synchronized (ChatPublisher.this) {
					if (mRender != null)
						mRender.setTarget(mEncoder.getEncoderSurface());
					else
						mEncodeSurface = mEncoder.getEncoderSurface();
				}
			}			
		}

		@Override
		public void onStopped(final MediaEncoder encoder) {
			if (encoder instanceof MediaVideoEncoder) {
				synchronized (ChatPublisher.this) {
					mEncoder = null;
				}
			}			
		}
	};
	

	private MediaMuxerWrapper.MediaPublisher mPublisher;
	private MediaMuxerWrapper mMuxer;

	public ChatPublisher() {
		mPublisher = null;
		mMuxer = null;
	}

	/**
	 * Runs from the login callback, after StartLive has set mMuxer. A login that arrives after
	 * endLive starts nothing.
	 */
	synchronized void startChat() {
		if (mMuxer == null)
			return;
		startRender();
		mMuxer.startRecording();
	}

	/**
	 * The publisher gets mNetHandler, so connection and login results arrive asynchronously; muxer
	 * and publisher are linked both ways. The URL is "server:port", e.g. "example" and 1935 give
	 * "example:1935".
	 */
	public synchronized void StartLive( String server, int port, byte[] check ) {
	    try {
	    	SocketPublisher sockP = new SocketPublisher(server, port, check, mNetHandler);
	    	mPublisher = sockP;
	    	String url = server + ":" + port;
	    	mMuxer = new MediaMuxerWrapper( url, mPublisher );
            sockP.setMuxer(mMuxer);
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, mVideoWidth, mVideoHeight,
            		mBitRate, mKeyFrameSec, mFrameRate);
		    new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
			// Encoders are prepared before connecting, but recording starts only after login in
			// startChat. An IOException ends what was built and reports an error to Unity.
			mMuxer.prepare();

			// The resolution is passed to the publisher before start.
			sockP.setVideoResolution(mVideoWidth, mVideoHeight);    	
	    	sockP.start(url);
	    } catch (IOException e) {
	    	Log.e(TAG, "startLive:", e);
	    	mNetHandler.OnError(e);
		}
	}

	/**
	 * Same sequence as StartLive with the non-blocking publisher.
	 */
	public synchronized void StartLiveUnblock( String server, int port, byte[] check ) {
	    try {
	    	UnblockSocketPublisher unsockP = new UnblockSocketPublisher(server, port, check, mNetHandler);
	    	mPublisher = unsockP;
	    	String url = server + ":" + port;
	    	mMuxer = new MediaMuxerWrapper( url, mPublisher );
            unsockP.setMuxer(mMuxer);
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, mVideoWidth, mVideoHeight,
            		mBitRate, mKeyFrameSec, mFrameRate);
		    new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
			mMuxer.prepare();

			unsockP.setVideoResolution(mVideoWidth, mVideoHeight);    	
	    	unsockP.start(url);
	    } catch (IOException e) {
	    	Log.e(TAG, "startUnblockLive:", e);
	    	mNetHandler.OnError(e);
		}
	}

	public synchronized void endLive() {
		// Clearing mMuxer turns a later startChat and a repeated endLive into no-ops; the muxer is
		// stopped before the renderer.
		if (mMuxer != null) {
			mMuxer.stopRecording();
			mMuxer = null;
			mPublisher = null;
		}
		if (mRender != null) {
			mRender.stop();
			mRender = null;
		}		
	}
	
	public void startLiveWithCheck( String server, int port, String strCheck  ) {
		// The check string is sent as its UTF-8 bytes.
		byte[] check = strCheck.getBytes(Charset.forName("UTF-8"));
		StartLive(server, port, check);
	}

	public void startLiveUnblockWithCheck( String server, int port, String strCheck  ) {
		byte[] check = strCheck.getBytes(Charset.forName("UTF-8"));
		StartLiveUnblock(server, port, check);
	}

	/**
	 * Uses a fixed four-byte check value.
	 */
	public void TestLive(String server, int port) {
		StartLive(server, port, new byte[]{1,2,3,4});
	}

	public void TestLiveUnblock(String server, int port) {
		StartLiveUnblock(server, port, new byte[]{1,2,3,4});
	}


	/**
	 * Before login or after endLive no renderer exists, so the id is returned to Unity unchanged.
	 */
	public void AddCameraFrame( int tex_id ) {
		// Read once: endLive may clear mRender on another thread.
		U2d_Drawer render = mRender;
		if ( render != null )
			render.addFrameTexture( tex_id );
		else
			USendTexId(tex_id);
	}

	/**
	 * These names address every Unity message; a null object name silences them.
	 */
	public void SetFrameCallback( String objName, String mtdName ) {
        mObjName = objName;
        mMtdName = mtdName;
	}

}
