/*
 * Shows a camera preview overlaid on the activity's content view, records it with audio to a file
 * through a muxer, and uploads a video to YouTube through VideoUtils, with results read from
 * GetLastInfo/GetVideoId or sent as Unity messages. Public methods may be called from any thread;
 * view work is posted with runOnUiThread, and each posted task checks mLayout again because an
 * earlier queued task may have removed it. SetViewLayout must create the layout before the preview
 * methods do anything, since they skip while mLayout is null. StartRecord uses the size set by
 * SetVideoSize. Activity pause and resume reach this object through the listener registered in the
 * constructor.
 */
package com.selrifen.glviewlibrary;

import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.obnorix.youtube.VideoUtils;
import com.serenegiant.encoder.MediaAudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.encoder.MediaVideoEncoder;
import com.serenegiant.ui.CameraGLView;

import java.io.IOException;
import java.util.Arrays;

public class VideoRecordUploader implements Unity3DActivity.StateListener {

	private static final String UPLOAD_OK = "Upload OK";
	private static final String UPLOAD_ERR = "Err: ";
	private static final String UPLOAD_RETRY = "Please retry";

	private UnityYoutubeActivity mActivity;
	private int mVideoWidth;
	private int mVideoHeight;
	private AbsoluteLayout  mLayout;
	private CameraGLView mCameraView;
	private MediaMuxerWrapper mMuxer;
	/**
	 * Null means no message; otherwise holds an IOException message from StartRecord, "Upload OK",
	 * or "Err: " followed by the upload's title text.
	 */
	private String mInfo;
	/**
	 * Set from the upload listener's detail on success and cleared to null when a new upload
	 * starts.
	 */
	private String mVideoID;
	private VideoUtils mUploader;

	// Hooks the video encoder up to the camera view's frame callback while it runs
	private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
		@Override
		public void onPrepared(final MediaEncoder encoder) {
			// Only the video encoder takes camera frames; the audio encoder also reports here and
			// is ignored.
			if (encoder instanceof CameraGLView.OnFrameAvailableListener)
				mCameraView.setFrameListener((CameraGLView.OnFrameAvailableListener) encoder);
		}

		@Override
		public void onStopped(final MediaEncoder encoder) {
			if (encoder instanceof CameraGLView.OnFrameAvailableListener)
				mCameraView.setFrameListener(null);
		}
	};

	/**
	 * Registers with the activity so onPause/onResume are forwarded, and builds the uploader from
	 * the activity's transport, JSON factory and credential.
	 */
	public VideoRecordUploader( UnityYoutubeActivity act ) {
		mActivity = act;
		mActivity.addListener(this);
		mLayout = null;
		mCameraView = null;
		mMuxer = null;
		mUploader = new VideoUtils(mActivity, mActivity.transport, mActivity.jsonFactory,
				mActivity.credential);
	}

	/**
	 * Does nothing if a layout already exists, so the rectangle is fixed until endPreview clears
	 * mLayout. The layout is attached hidden; setZOrderMediaOverlay layers the camera surface
	 * above a regular SurfaceView in the window.
	 */
	private void createCameraView(int lf, int tp, int wd, int ht) {
		if ( mLayout == null ) {
			FrameLayout  clay = mActivity.findViewById( android.R.id.content );
			mLayout = new AbsoluteLayout( mActivity );
			mLayout.setVisibility( View.GONE );
			clay.addView( mLayout );

			AbsoluteLayout.LayoutParams pam = new AbsoluteLayout.LayoutParams( wd, ht, lf, tp );
			mCameraView = new CameraGLView( mActivity );
			mCameraView.setZOrderMediaOverlay(true);
			mLayout.addView( mCameraView, pam );
		} 		
	}
	 	
	/**
	 * The outer null check only skips the posting; createCameraView checks again on the UI thread,
	 * so two queued calls build one layout.
	 */
	public void SetViewLayout(final int lf, final int tp, final int wd, final int ht) {
		if ( mLayout == null ) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					createCameraView(lf, tp, wd, ht); 
				}});
		}
	}
	
	public void SetVideoSize( int vwd, int vht ) {
		mVideoWidth = vwd;
		mVideoHeight = vht;
	}
	 		
	private void startPreview() {
		setLastInfo( null );
		// The visibility check keeps onResume from reaching the camera view twice for repeated
		// StartPreview calls.
		if ( mLayout.getVisibility() == View.GONE ) {
			mLayout.setVisibility( View.VISIBLE );
			mCameraView.onResume();
		} 
	}	
	
	private void endPreview() {
		// Recording is stopped before the camera view is paused and detached.
		EndRecord();
		if ( mLayout.getVisibility() == View.VISIBLE ) {
			mCameraView.onPause();
			mLayout.setVisibility( View.GONE );
		}

		FrameLayout  clay = mActivity.findViewById( android.R.id.content );
		// Clearing both references lets a later SetViewLayout or ChangeCamera build a fresh view.
		clay.removeView( mLayout ); 
		mLayout = null;
		mCameraView = null; 
	}	

	private void checkCamera() {
		if ( mLayout.getVisibility() == View.VISIBLE ) {
			mCameraView.CheckCamera();
		}
	}

	private void changeCamera() {
		mCameraView.ChangeCamera();
		Log.i("jj", "changeCamera");
	}

	public void StartPreview() {
		if ( mLayout != null ) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// An EndPreview queued before this one may have removed the layout.
					if ( mLayout != null ) startPreview();
				}});
		}
	}

	public void EndPreview() {
		if ( mLayout != null ) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if ( mLayout != null ) endPreview();
				}});
		}
	}

	public void CheckCamera() {
		if ( mLayout != null ) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if ( mLayout != null ) checkCamera();
				}});
		}
	}

	/**
	 * Switches camera, then tears down the view (ending any recording) and rebuilds and shows it
	 * at the new rectangle.
	 */
	public void ChangeCamera(final int lf, final int tp, final int wd, final int ht) {
		if ( mLayout != null ) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if ( mLayout == null ) return;
					changeCamera();
					endPreview();
					createCameraView(lf, tp, wd, ht);
					startPreview();
				}});
		}
	}


	/**
	 * Synchronized with EndRecord so mMuxer is not replaced while being stopped. Each encoder is
	 * handed mMuxer at construction; prepare then startRecording follow.
	 */
	public	synchronized void StartRecord( final String fileName ) {
		setLastInfo( null );
		try {
			mMuxer = new MediaMuxerWrapper( fileName );
			new MediaVideoEncoder(mMuxer, mMediaEncoderListener, mVideoWidth, mVideoHeight);
			new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
			mMuxer.prepare();
			mMuxer.startRecording();
		} catch (final IOException e) {
			setLastInfo( e.getMessage() );
		} 
	}

	/**
	 * The null check makes a second call a no-op.
	 */
	public	synchronized void EndRecord() {
		if (mMuxer != null) {
			mMuxer.stopRecording();
			mMuxer = null;
		}		
	}
	
	@Override
	public void onPause() {
		// Only a visible preview is paused; the layout stays visible, so onResume resumes the same
		// camera view.
		if ( (mLayout != null) && (mLayout.getVisibility() == View.VISIBLE) ) {
			EndRecord();
			mCameraView.onPause();
		}		
	}

	private void setLastInfo( String info ) {
		mInfo = info;
	}

	@Override
	public void onResume() {
		if ( (mLayout != null) && (mLayout.getVisibility() == View.VISIBLE) )
			mCameraView.onResume();		
	}
	
	public String GetLastInfo() {
		return mInfo;
	}
	
	public String GetVideoId() {
		return mVideoID;
	}

	public void UploadToYoutube(final String fname, final String title, final String desp, final String privacy,final String tags){
		// Without a chosen account only the account picker opens; the caller must call again
		// afterwards.
		if ( mActivity.getChosenAccountName() == null ){
			mActivity.runOnUiThread(new Runnable(){
				public void run() {					
					mActivity.chooseAccount();
				}});
		}
		else{
			setLastInfo( null );
			mVideoID = null;
			mActivity.runOnUiThread(new Runnable(){
				public void run() {
					// Tags are ';'-separated, e.g. "cat;dog" becomes ["cat", "dog"].
					String[] aryTag = tags.split(";");
					UploadListener listener = new UploadListener();
					mUploader.UploadVideo(UnityYoutubeActivity.REQUEST_AUTHORIZATION, fname,
							title, desp, privacy, Arrays.asList(aryTag), listener );
				}});
		}
	}

	/**
	 * Same flow as UploadToYoutube, but Unity gets "Please retry" when no account is chosen and
	 * the result text once the upload finishes.
	 */
	public void UploadToYoutubeFromUnity(final String fname, final String title, final String desp, final String privacy,final String tags,final String receiver,final String method){
		if ( mActivity.getChosenAccountName() == null ){
			mActivity.runOnUiThread(new Runnable(){
				public void run() {
					mActivity.chooseAccount();
					Unity3DActivity.UnitySendMessage(receiver, method, UPLOAD_RETRY);
				}});
		}
		else{
			setLastInfo( null );
			mVideoID = null;
			mActivity.runOnUiThread(new Runnable(){
				public void run() {
					String[] aryTag = tags.split(";");
					UploadListener listener = new UploadListener();
					listener.mReceiver = receiver;
					listener.mMethod = method;
					mUploader.UploadVideo(UnityYoutubeActivity.REQUEST_AUTHORIZATION, fname,
							title, desp, privacy, Arrays.asList(aryTag), listener );
				}});
		}
	}

	private class UploadListener implements VideoUtils.UploadListener {

		String 	mReceiver = null;
		String	mMethod = null;

		@Override
		public void OnUpload( String title, String detail ) {
			// A null detail means failure with title as the error text, e.g. title "quota" gives
			// "Err: quota"; otherwise detail is the video id.
			if ( detail == null )
				setLastInfo(UPLOAD_ERR + title );
			else {
				mVideoID = detail;
				setLastInfo(UPLOAD_OK);
			}
			// Only listeners built by UploadToYoutubeFromUnity carry a receiver.
			if ( mReceiver != null )
				Unity3DActivity.UnitySendMessage(mReceiver, mMethod, GetLastInfo());
		}
		
	}
}
