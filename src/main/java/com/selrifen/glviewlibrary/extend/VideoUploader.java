/*
 * Records a Unity texture to a video file and uploads files to YouTube, reporting back to Unity
 * objects by message. StartRecord builds a muxer with video and audio encoders and starts a
 * renderer that feeds frames from AddCameraFrame into the video encoder's surface. EndRecord, an
 * activity pause or a failed render ends the recording. The upload methods pick an account or run
 * the upload on the UI thread, and their results are stored for GetLastInfo and GetVideoId.
 */
package com.selrifen.glviewlibrary.extend;

import android.util.Log;

import com.obnorix.youtube.VideoUtils;
import com.serenegiant.encoder.MediaAudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.encoder.MediaVideoEncoder;
import com.serenegiant.glutils.U2D_GLDrawer;
import com.unity3d.player.UnityPlayer;
import com.selrifen.glviewlibrary.Unity3DActivity;
import com.selrifen.glviewlibrary.UnityYoutubeActivity;

import java.io.IOException;
import java.util.Arrays;

public class VideoUploader implements Unity3DActivity.StateListener {
	private static final String TAG = "Video Uploader";
	private UnityYoutubeActivity mActivity;
	private MediaMuxerWrapper mMuxer;
	MediaVideoEncoder mEncoder;
	private U2d_Drawer mRender;
	private VideoUtils mUploader;
	private int mVideoWidth;
	private int mVideoHeight;
	private String mObjName;
	private String mMtdName;
	private String mVideoID;
	private String mInfo;
	float[] mTexMat;

	private final static String END_RECORD = "Video Record End";
	private final static String UPLOAD_OK = "Upload OK";
	private final static String UPLOAD_ERR = "Err: ";
	private final static String UPLOAD_RETRY = "Please retry";
	
	/**
	 * Hands the texture id back to Unity's frame callback, which is set only after
	 * SetFrameCallback.
	 */
	void USendTexId(int texId) {
		if (mObjName != null)
			UnityPlayer.UnitySendMessage(mObjName, mMtdName,
					String.valueOf(texId));
	}

	void USendRecordEnd() {
		if (mObjName != null)
			UnityPlayer.UnitySendMessage(mObjName, mMtdName, END_RECORD);
		setLastInfo(END_RECORD);
	}

	public VideoUploader(UnityYoutubeActivity act) {
		mActivity = act;
		mActivity.addListener(this);
		mMuxer = null;
		mUploader = new VideoUtils(mActivity, mActivity.transport,
				mActivity.jsonFactory, mActivity.credential);
	}

	/**
	 * Turns a pixel rectangle into texture coordinates. For x0=0, y0=0, width=640, height=360 on a
	 * 1280x720 texture, l=0, b=0, r=0.5 and t=0.5. Call it before StartRecord, because startRender
	 * copies mTexMat.
	 */
	public void SetTextureClip(int x0, int y0, int width, int height,
			int texWidth, int texHeight) {
		float l = (float) x0 / (float) texWidth;
		float b = (float) y0 / (float) texHeight;
		float r = (float) (x0 + width) / (float) texWidth;
		float t = (float) (y0 + height) / (float) texHeight;
		mTexMat = U2D_GLDrawer.getTexMatrix(l, b, r, t);
	}

	public void SetVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;

	}

	void startRender() {
		mRender = new U2d_Drawer(UnityPluginUtil.s_UContext,
				UnityPluginUtil.s_UDisplay, mRenderListener);
		mRender.setTexMatrix(mTexMat);
		mRender.start();
	}

	/**
	 * startRender runs before prepare so that mRender already exists when onPrepared passes it the
	 * encoder surface. If mRender were still null there, no surface would be set. An IOException
	 * is logged and its message becomes the last info.
	 */
	public synchronized void StartRecord(String fileName) {
		setLastInfo(null);
		try {
			mMuxer = new MediaMuxerWrapper(fileName);
			// encoders register themselves with the muxer
			new MediaVideoEncoder(mMuxer,
					mMediaEncoderListener, mVideoWidth, mVideoHeight);
			new MediaAudioEncoder(mMuxer,
					mMediaEncoderListener);
			startRender();
			mMuxer.prepare();
			mMuxer.startRecording();
		} catch (final IOException e) {
			Log.e(TAG, "startCapture:", e);
			setLastInfo(e.getMessage());
		}
	}

	/**
	 * Fields are nulled, so repeated calls from onPause or onEnd do nothing after the first. Once
	 * mRender is null, AddCameraFrame passes texture ids straight back to Unity.
	 */
	public synchronized void EndRecord() {
		if (mMuxer != null) {
			mMuxer.stopRecording();
			mMuxer = null;
		}
		if (mRender != null) {
			mRender.stop();
			mRender = null;
		}
	}

	public void AddCameraFrame(int tex_id) {
		// Read once: EndRecord may clear mRender on the UI thread.
		U2d_Drawer render = mRender;
		if (render != null)
			render.addFrameTexture(tex_id);
		else
			USendTexId(tex_id);
	}

	public void SetFrameCallback(String objName, String mtdName) {
		mObjName = objName;
		mMtdName = mtdName;
	}

	@Override
	public void onPause() {
		EndRecord();
	}

	@Override
	public void onResume() {

	}
	
	private void setLastInfo(String info) {
		mInfo = info;
	}
	
	public String GetLastInfo() {
		return mInfo;
	}

	public String GetVideoId() {
		return mVideoID;
	}

	/**
	 * Without a chosen account, this only opens the account chooser and the caller must call
	 * again. Otherwise the earlier result is cleared and the upload starts on the UI thread.
	 */
	public void UploadToYoutube(String filePath, String title,
			String description, String category, String tags) {
		if (mActivity.getChosenAccountName() == null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mActivity.chooseAccount();
				}
			});
		} else {
			setLastInfo(null);
			mVideoID = null;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Tags are separated by semicolons, so "a;b" becomes the list [a, b].
					String aryTag[] = tags.split(";");
					UploadListener listener = new UploadListener();
					mUploader.UploadVideo(UnityYoutubeActivity.REQUEST_AUTHORIZATION, filePath, title,
							description, category, Arrays.asList(aryTag),
							listener);
				}
			});
		}
	}
	
	/**
	 * Stores the upload outcome for polling and also sends it to Unity when a receiver was set.
	 * Only UploadToYoutubeFromUnity sets one.
	 */
	private class UploadListener implements VideoUtils.UploadListener
	{
		String mReceiver = null;
		String mMethod = null;
		
		@Override
		public void OnUpload(String result, String videoID) {
			// A null video id means failure: the info becomes "Err: " followed by the result text.
			if (videoID == null)
				setLastInfo(UPLOAD_ERR + result);
			else {
				mVideoID = videoID;
				setLastInfo(UPLOAD_OK);
			}
			
			if (mReceiver != null)
				Unity3DActivity.UnitySendMessage(mReceiver,mMethod, GetLastInfo());
		}
	}

	/**
	 * Works like UploadToYoutube, but reports to the given receiver. When no account is chosen, it
	 * sends "Please retry" after the chooser opens.
	 */
	public void UploadToYoutubeFromUnity(final String fileName,
			final String title, final String description, final String category,
			final String tags, final String receiver, final String method) {
		if (mActivity.getChosenAccountName() == null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mActivity.chooseAccount();
					Unity3DActivity.UnitySendMessage(receiver, method, UPLOAD_RETRY);
				}
			});
		} else {
			setLastInfo(null);
			mVideoID = null;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					String aryTag[] = tags.split(";");
					UploadListener listener = new UploadListener();
					listener.mReceiver = receiver;
					listener.mMethod = method;
					
					mUploader.UploadVideo(UnityYoutubeActivity.REQUEST_AUTHORIZATION, fileName, title,
							description, category, Arrays.asList(aryTag),
							listener);
				}
			});
		}
	}

	/**
	 * Callbacks from the renderer. Every path sends the texture id back to Unity.
	 */
	private U2d_Drawer.U2DDrawerListner mRenderListener = new U2d_Drawer.U2DDrawerListner() {

		@Override
		public boolean willRender(int texId) {
			// This returns true only while the video encoder is prepared and accepts a frame. The
			// lock keeps onStopped from clearing mEncoder in the middle of the check.
			boolean res = false;
			synchronized (VideoUploader.this) {
				if (mEncoder != null) {
					res = mEncoder.frameAvailableSoon();
				}
			}

			if (!res)
				USendTexId(texId);
			return res;
		}

		@Override
		public void onRender(int texId) {
			USendTexId(texId);
		}

		@Override
		public void onEnd(boolean result) {
			USendRecordEnd();
			if (!result)
				EndRecord();
		}
	};

	/**
	 * Keeps a reference to the video encoder while it runs and connects its input surface to the
	 * renderer. The audio encoder is ignored here.
	 */
	private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
		@Override
		public void onPrepared(final MediaEncoder encoder) {
			if (encoder instanceof MediaVideoEncoder) {
				mEncoder = (MediaVideoEncoder) encoder;
				// The lock matches StartRecord and EndRecord, which replace mRender.
				synchronized (VideoUploader.this) {
					if (mRender != null) {
						mRender.setTarget(mEncoder.getEncoderSurface());
					}
				}
			}
		}

		@Override
		public void onStopped(final MediaEncoder encoder) {
			if (encoder instanceof MediaVideoEncoder) {
				synchronized (VideoUploader.this) {
					mEncoder = null;
				}
			}
		}
	};

}
