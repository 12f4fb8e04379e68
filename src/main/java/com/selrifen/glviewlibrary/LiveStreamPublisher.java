/*
 * Publishes camera video and microphone audio over RTMP and drives a live event through its steps:
 * create, check the stream, start and end. Each step is reported to a Unity receiver as a prefixed
 * status string. StartLiveFromUnity creates a LiveStreamListener, and its OnCreate starts the
 * encoders toward the event's ingestion address and launches a polling thread. That thread moves
 * the session's WorkerStep forward and calls startEvent, and OnResult finishes the start or end.
 * SetViewLayout must build the camera view before a preview or live run starts, and SetVideoSize
 * sets the encoded frame size. View work is posted to the UI thread, while StartLiveWithHandler
 * and endLive share the object lock.
 */
package com.selrifen.glviewlibrary;

import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.obnorix.youtube.EventData;
import com.obnorix.youtube.LiveStreamEvent;
import com.serenegiant.encoder.MediaAudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.encoder.MediaVideoEncoder;
import com.serenegiant.ui.CameraGLView;

import java.io.IOException;

public class LiveStreamPublisher implements Unity3DActivity.StateListener {

	/**
	 * Session stages in order: Creating until the event exists, CheckStream until publishing has
	 * begun and the stream reports active, CheckEvent until the event reports ready, Ready while
	 * the start request is pending, Live after it succeeds, and Stop once ended or cancelled.
	 */
	public enum WorkerStep {
		Creating,
		CheckStream,
		CheckEvent,
		Ready,
		Live,
		Stop
	}

	// status prefixes sent to Unity
	private static final String LIVE_CREATE = "Create: ";
	private static final String LIVE_CREATE_ERR = "Create Err: ";
	private static final String LIVE_ACTIVE = "Active: ";
	private static final String LIVE_ACTIVE_TIMEOUT = "Active TimeOut: ";
	private static final String LIVE_ERR = "Err: ";
	private static final String LIVE_START = "Start: ";
	private static final String LIVE_START_ERR = "Start Err: ";
	private static final String LIVE_END = "End: ";
	private static final String LIVE_END_ERR = "End Err: ";
	private static final String LIVE_RETRY = "Please retry";
	private static final String TAG = "YouLive";

	// variables which used start live
	private class LiveStreamListener implements LiveStreamEvent.CreateEventListener,
										LiveStreamEvent.EventActionListener,
										RtmpHandler.RtmpListener {
		/**
		 * Volatile because the polling thread and the callbacks both read and write it.
		 */
		volatile WorkerStep mStep = WorkerStep.Creating;
		/**
		 * Kept apart from mNowEvent, so timeout and end requests still carry the id after endLive
		 * clears mNowEvent.
		 */
		String mEvtId;
		String mReceiver;
		String mMethod;
		
		/**
		 * Receiver and method name the Unity object and function that get every status string of
		 * this session; creation is posted to the UI thread and answers through OnCreate.
		 */
		public LiveStreamListener(final String title, final String desp, final String privacy,
										final String vformat, String receiver, String method) {
			mReceiver = receiver;
			mMethod = method;

			final LiveStreamListener listener = this;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mLiveEvent.CreateLiveEvent(UnityYoutubeActivity.REQUEST_AUTHORIZATION,
							title, desp, privacy, vformat, listener);
				}
			});
		}

		// for timeout when preparing live stream
		void onTimeout() {
			// Example: for event id e1, Unity gets "Active TimeOut: e1"; endLive then stops the
			// recording and the current session.
			String str = LIVE_ACTIVE_TIMEOUT+mEvtId;
			Unity3DActivity.UnitySendMessage(mReceiver,mMethod,str);
			endLive();
		}
		
		void startEvent() {
			// Acts only once the event reports ready; a failed start leaves the step at Ready,
			// which lets RetryStartEvent resend it.
			if (mStep == WorkerStep.Ready && mNowEvent != null) {
				final LiveStreamListener listener = this;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {						
							mLiveEvent.StartLiveEvent(UnityYoutubeActivity.REQUEST_AUTHORIZATION, mNowEvent.getId(),
														listener);
					}
				});
			}
		}

		void endEvent() {
			// Ending is requested only for a session that went live; the answer arrives in
			// OnResult's Live case.
			if (mStep == WorkerStep.Live) {
				final LiveStreamListener listener = this;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mLiveEvent.EndLiveEvent(UnityYoutubeActivity.REQUEST_AUTHORIZATION, mEvtId,
													listener);
					}
				});
			}
		}
		
		// wait for rtmp and stream to be active
		void startThread() {
			// Two polling phases of up to ten checks each, two seconds apart: first the stream
			// must become active, then the event must become ready.
			Thread check = new Thread(new Runnable() {
				public void run() {
					int i;
					
					for (i = 0; i < 10; i++) {
		    			try {
		    				Thread.sleep(2000);
		    			} catch (InterruptedException e) { }
		    			// The muxer is created but not yet started. After the seventh poll (about
		    			// 14 s) the wait gives up. A stopped session's wait ends in the else branch.
		    			if (mStep == WorkerStep.CheckStream && mMuxer != null && !mMuxer.isStarted()) {
		    				// rtmp not connected yet
		    				if (i > 5) {
		    					onTimeout();
		    					return;
		    				}
		    			} else {
		    				// Leaves the loop once the session has moved on or been stopped, or
		    				// its event was cleared.
		    				if (mStep != WorkerStep.CheckStream || mNowEvent == null)
		    					break;
		    				// get stream status
		    				try {
		    					// A status query that throws is caught below and counts as not yet
		    					// active, using up one of the ten polls.
		    					String sstate = mLiveEvent.getStreamStatus(mNowEvent.getmStreamId());
		    					Log.i(TAG, "sstate "+sstate);
		    					if (sstate.equals("active")) {
		    						mStep =WorkerStep.CheckEvent;
		    						break;
		    					}
		    				} catch (Throwable e) { }
		    			}
					}
					
					// Still CheckStream here means ten polls, about 20 s, passed without an active
					// stream, so the else branch times out; a stopped session enters the second
					// loop and leaves after one sleep.
					if (mStep != WorkerStep.CheckStream) {
						for (i = 0; i < 10; i++) {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) { }
							// get event status
							if (mStep == WorkerStep.CheckEvent
									&& mNowEvent != null) {
								try {
									String evtState = mLiveEvent.getEventStatus(mNowEvent.getId());
									Log.i(TAG, "estate: " + evtState);
									// Ready triggers the start request at once and ends the
									// thread.
									if (evtState.equals("ready")) {
										mStep = WorkerStep.Ready;
										startEvent();
										return;
									}
								} catch (Throwable e) { }
							} else
								break;
						}
						// Only a session still waiting on its event times out; one stopped
						// meanwhile ends quietly.
						if (mStep == WorkerStep.CheckEvent)
							onTimeout();
					} else {
						onTimeout();
					}
				}
			});
			
			check.start();
		}
		
		// throws by mLiveEvent when create live event finished
		@Override
		public void OnCreate(String strName, EventData evt) {
			// A session stopped while its event was being created leaves the shared fields alone.
			if (mStep == WorkerStep.Stop)
				return;
			// Stored in the outer field so startEvent and the polling thread can read its id and
			// stream id; a null event means creation failed.
			mNowEvent = evt;
			if (mNowEvent != null) {
				mEvtId = mNowEvent.getId();
				mStep = WorkerStep.CheckStream;
				// This handler reports RTMP connect and disconnect back to this session.
				RtmpHandler handler = new RtmpHandler(this);
				// start publisher right now
				StartLiveWithHandler(mNowEvent.getIngestionAddress(),handler);
				Log.i(TAG, "livedest: " + mNowEvent.getIngestionAddress());
				startThread();

				// Example: name n and id e1 give "Create: n,e1".
				String str = LIVE_CREATE + strName + ","
								+ mNowEvent.getId();
				Unity3DActivity.UnitySendMessage(mReceiver,mMethod,str);
			} else {
				String str = LIVE_CREATE_ERR + strName;
				Unity3DActivity.UnitySendMessage(mReceiver,mMethod,str);
				endLive();
			}
		}

		// throws by mLiveEvent when any event control finished, eg. start, end	
		@Override
		public void OnResult(String evtID, boolean bSucceed) {
			Log.i(TAG, "result: " + evtID + " " + bSucceed
												+" "+mStep);

			// Results are matched to the current step, not to the request: Ready expects a start
			// answer, Live an end answer, and any other step drops it.
			switch (mStep) {
			case Ready:
				if (bSucceed) {
					String str = LIVE_START + evtID;
					Unity3DActivity.UnitySendMessage(mReceiver,mMethod,str);
					mStep = WorkerStep.Live;
				} else {
					// A failed start keeps the step at Ready, so RetryStartEvent can try again.
					String szErr = LIVE_START_ERR	+ evtID;
					Unity3DActivity.UnitySendMessage(mReceiver,mMethod,szErr);
				}
				break;
				
			case Live:
				if (bSucceed) {
					String str = LIVE_END + evtID;
					Unity3DActivity.UnitySendMessage(mReceiver,mMethod,str);
					mStep = WorkerStep.Stop;
				} else {
					String szErr = LIVE_END_ERR + evtID;
					Unity3DActivity.UnitySendMessage(mReceiver,mMethod,szErr);
				}
				break;

			default:
				break;
			}			
		}
		
		/**
		 * A live session stays Live, so a later disconnect can still end its event.
		 */
		public void Stop() {
			if (mStep != WorkerStep.Live) {
				mStep = WorkerStep.Stop;
			}
		}
		
		// throws by rtmp publisher
		@Override
		public void OnConnect() {
			Log.i(TAG, "rtmp connect");
		}

		// throws by rtmp publisher
		@Override
		public void OnDisconnect() {
			Log.i(TAG, "rtmp disconnect");
			// A connection drop while Live ends the event on the service side.
			endEvent();		
		}
	}

	private final MediaEncoder.MediaEncoderListener mMediaEncoderListener
    = new MediaEncoder.MediaEncoderListener() {
    @Override
    public void onPrepared(final MediaEncoder encoder) {
    	// Only an encoder that takes camera frames is attached to the view; encoders that are not
    	// frame listeners are ignored.
    	if (encoder instanceof CameraGLView.OnFrameAvailableListener) {
    		mCameraView.setFrameListener((CameraGLView.OnFrameAvailableListener)encoder);
    	}
    }

    @Override
    public void onStopped(final MediaEncoder encoder) {
		if (encoder instanceof CameraGLView.OnFrameAvailableListener) {
			mCameraView.setFrameListener(null);
		}
    }
};

    
// variables for init Capture
	private int mVideoWidth,mVideoHeight;
	private UnityYoutubeActivity mActivity;
	private MediaMuxerWrapper mMuxer;
	private CameraGLView mCameraView;
	private RtmpHandler mRtmpHandler;
	private AbsoluteLayout mLayout;
	private LiveStreamEvent mLiveEvent;
	private EventData mNowEvent;
	/**
	 * Current session; StartLiveFromUnity replaces it and endLive clears it.
	 */
	LiveStreamListener mLiveStreamListener;
		
	private int viewTop,viewLeft;
	private int viewWidth,viewHeight;

    public LiveStreamPublisher(UnityYoutubeActivity act) {
		mActivity = act;
		mActivity.addListener(this);
		mRtmpHandler = null;
		mLayout = null;
		mCameraView = null;
		mMuxer = null;
        // Uses the activity's transport, JSON factory and credential, so requests act for the
        // account chosen there.
        mLiveEvent = new LiveStreamEvent(mActivity, mActivity.transport, 
        							mActivity.jsonFactory, 
        							mActivity.credential);
    }
        
    /**
     * Builds the view only once, and the layout starts GONE, so nothing shows until startPreview;
     * the camera sits at left lf, top tp, size wd by ht.
     */
    private void createCameraView(int lf,int tp,int wd,int ht) {
    	if (mLayout == null) {
            FrameLayout clay = mActivity.findViewById(android.R.id.content);
            mLayout = new AbsoluteLayout(mActivity);
            mLayout.setVisibility(View.GONE);
            clay.addView(mLayout);
        	
        	AbsoluteLayout.LayoutParams pam = new AbsoluteLayout.LayoutParams(wd, ht, lf, tp);
            mCameraView= new CameraGLView(mActivity);
            mCameraView.setZOrderMediaOverlay(true);
            mLayout.addView(mCameraView, pam);
    	}
    }
    
    /**
     * This null check runs off the UI thread; createCameraView checks again, so a second queued
     * call does nothing.
     */
    public void SetViewLayout(final int left, final int top, final int width, final int height) {
    	if (mLayout == null) {
        	mActivity.runOnUiThread(new Runnable() {
    			public void run() {
    				createCameraView(left,top,width,height);
    			}
    		});
    	}    		
    }
    
    /**
     * Read when StartLiveWithHandler builds the video encoder, so it must be set before going
     * live; both stay 0 until then.
     */
    public void SetVideoSize(int width, int height) {
    	mVideoWidth = width;
    	mVideoHeight = height;
    }
    
    private void startPreview() {
        // Visibility serves as the preview-running flag, so repeated calls do not resume the
        // camera twice.
        if (mLayout.getVisibility() == View.GONE) {
        	mLayout.setVisibility(View.VISIBLE);
        	mCameraView.onResume();
        }
    }

    private void endPreview() {
    	// Live output is stopped before the view goes away, since the video encoder is attached to
    	// this camera view as its frame listener.
    	endLive();
        if (mLayout.getVisibility() == View.VISIBLE) {
        	mCameraView.onPause();
        	mLayout.setVisibility(View.GONE);
        }

        FrameLayout clay = mActivity.findViewById(android.R.id.content);
        clay.removeView(mLayout);
        // After this, SetViewLayout must run again before any preview.
        mLayout = null;
        mCameraView = null;
    }
    
    public void StartPreview() {
    	if (mLayout != null) { 
	    	mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// An EndPreview queued before this one may have removed the layout.
					if (mLayout != null) startPreview();
				}
			});
    	}
    }
    
    public void EndPreview() {
    	if (mLayout != null) { 
	    	mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mLayout != null) endPreview();
				}
			});
    	}    	
    }

    // start live with MediaVideoEncoder which record the GLSurface
    // MediaAudioEncoder which record Mic
    // RtmpHandler(withSrsFlvMuxer inside)
    // to public live stream to ossrs supported server
    public void StartLive(String addr) {
    	// With no listener this is plain publishing to addr without a live event, and connect and
    	// disconnect go unreported.
    	RtmpHandler handler = new RtmpHandler(null);
    	StartLiveWithHandler(addr,handler);
    }
    
    /**
     * Both encoders are created against mMuxer before prepare and startRecording run. An
     * IOException is only logged, so callers are not told the start failed.
     */
    public synchronized void StartLiveWithHandler(String addr, RtmpHandler handler) {
        try {
            mRtmpHandler = handler;
            mMuxer = new MediaMuxerWrapper(addr,mRtmpHandler);
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, mVideoWidth, mVideoHeight);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (final IOException e) {
            Log.e(TAG, "startCapture:", e);
        }    	
    }

    /**
     * Repeated calls do nothing once both fields are null; Stop leaves a Live session Live, so its
     * event can still be ended.
     */
    private synchronized void endLive() {
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
            mRtmpHandler = null;
        }
        if (mLiveStreamListener != null) {
        	mLiveStreamListener.Stop();
        	mNowEvent = null;
        	mLiveStreamListener = null;
        }   	
    }    

	@Override
	public void onPause() {
        // Leaving the activity ends any live output; onResume only resumes the preview and does
        // not restart publishing.
        if (mLayout != null && mLayout.getVisibility() == View.VISIBLE) {
        	endLive();
            mCameraView.onPause();
        }
	}

	@Override
	public void onResume() {
        if (mLayout != null && mLayout.getVisibility() == View.VISIBLE) {
            mCameraView.onResume();
        }
	}
    
    public void StartLiveFromUnity(final String title, final String desp, 
    							final String privacy, final String vfmt,
    							final String receiver, final String method) {
    	// Without an account the picker is shown and Unity is asked to retry; no session is
    	// created.
    	if (mActivity.getChosenAccountName() == null) {
        	mActivity.runOnUiThread(new Runnable() {
    			public void run() {
                    mActivity.chooseAccount();
                    Unity3DActivity.UnitySendMessage(receiver,method,LIVE_RETRY);
    			}
    		});
    	} else {
    		// An earlier session still creating or polling is stopped, so it cannot end this one.
    		if (mLiveStreamListener != null)
    			mLiveStreamListener.Stop();
    		mLiveStreamListener = new LiveStreamListener(title,desp,privacy,vfmt,receiver,method);
    	}
    }

    // call this when retry
	public void RetryStartEvent() {
		// Meant for after a "Start Err: " message; it does nothing unless the session is Ready.
		if (mLiveStreamListener != null)
			mLiveStreamListener.startEvent();
	}
	
}
