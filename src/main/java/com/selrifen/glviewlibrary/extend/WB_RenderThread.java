/*
 * Runs queued tasks one at a time on whatever thread runs it, between the listener's onCreate and
 * onDestroy. Other threads add work with queueEvent or requestRender, which wake the loop, and
 * stop makes it exit.
 */
package com.selrifen.glviewlibrary.extend;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class WB_RenderThread implements Runnable {
	private static final String TAG="WB_RenderThread";
	
	public interface RenderEventListener {
		public boolean onCreate(WB_RenderThread thread);
		public void onRender(WB_RenderThread thread,int what);
		public void onDestroy(WB_RenderThread thread);
	}
	
	ConcurrentLinkedQueue<Runnable> mQueues=new ConcurrentLinkedQueue<Runnable>();
	RenderEventListener mListener;
	boolean mQuit=false;
	
	public WB_RenderThread(RenderEventListener listener) {
		mListener=listener;		
	}

	@Override
	public void run() {
		// If onCreate fails, the loop never runs and onDestroy is not called.
		if (!mListener.onCreate(this)) return;
				
		while (!mQuit) {
			while (!mQueues.isEmpty()) {
				try {
					Runnable runnable = mQueues.poll();
					runnable.run();
				} catch (Throwable e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
				}
			}			
			
			synchronized (this) {
				try {
					// re-check under the lock so a notify sent before waiting is not lost
					if (!mQuit && mQueues.isEmpty())
						this.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		
		mListener.onDestroy(this);	
	}
	
	public void queueEvent(Runnable event) {
		mQueues.add(event);
		synchronized (this) {
			this.notify();
		}		
	}
	
	/**
	 * Wraps param in a task so that onRender runs on the render thread, not the caller's.
	 */
	public void requestRender(final int param) {

		queueEvent(new Runnable() {
			public void run() {
				Log.d("UUU","requestRender"+param);
				mListener.onRender(WB_RenderThread.this,param);
			}
		});
	}
	
	/**
	 * Setting the flag and notifying under the lock wakes a waiting loop, which then exits and
	 * calls onDestroy.
	 */
	public void stop() {
		synchronized (this) {
			mQuit=true;
			this.notify();
		}
	}
}
