/*
 * Adapts the muxer's publisher interface onto an SrsFlvMuxer, forwarding encoded tracks and
 * samples to it. It also turns RTMP connect and disconnect events into calls on an optional
 * RtmpListener. After stop the FLV muxer is released and every later call is ignored, with
 * addTrack returning -1, so one handler serves a single publishing run.
 */
package com.selrifen.glviewlibrary;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.serenegiant.encoder.MediaMuxerWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.ossrs.yasea.SrsFlvMuxer;
import net.ossrs.yasea.rtmp.RtmpPublisher;

public class RtmpHandler implements MediaMuxerWrapper.MediaPublisher,
								RtmpPublisher.EventHandler {
	private final String TAG="YouLive";
	private SrsFlvMuxer mFlvMuxer;
	/**
	 * May be null, as in StartLive; connection events are then dropped.
	 */
	private RtmpListener mListener;
	
	public static interface RtmpListener {
		public void OnConnect();
		public void OnDisconnect();
	}
	
	public RtmpHandler(RtmpListener listener) {
		mFlvMuxer = new SrsFlvMuxer(this);
		mListener = listener;
	}
	
	@Override
	public void start(String addr) throws IOException {
		if (mFlvMuxer != null)
			mFlvMuxer.start(addr);
	}

	@Override
	public void stop() {
		if (mFlvMuxer != null) {
			mFlvMuxer.stop();
			// Clearing the field turns later writes and stops into no-ops instead of calls on a
			// stopped muxer.
			mFlvMuxer = null;
		}
	}

	@Override
	public int addTrack(MediaFormat format) {
		// A result of -1 tells the caller no track was added because the handler is stopped.
		return (mFlvMuxer != null ? mFlvMuxer.addTrack(format) : -1);
	}
	
	@Override
	public void setVideoResolution(int width, int height) {
        Log.i(TAG, String.format("set video size: %d, %d", width, height));
        if (mFlvMuxer != null) {
        	mFlvMuxer.setVideoResolution(width, height);
        }
	}
	
	@Override
	public void writeSampleData(int trackIndex,
			ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
		if (mFlvMuxer != null)
			mFlvMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
	}
	
	@Override
	public void onRtmpConnecting(String msg) {
	}

	@Override
	public void onRtmpConnected(String msg) {
		if (mListener != null)
			mListener.OnConnect();
	}

	@Override
	public void onRtmpVideoStreaming(String msg) {
	}

	@Override
	public void onRtmpAudioStreaming(String msg) {
	}

	@Override
	public void onRtmpStopped(String msg) {
	}

	@Override
	public void onRtmpDisconnected(String msg) {
		if (mListener != null)
			mListener.OnDisconnect();
	}
	
	@Override
	public void onRtmpOutputFps(double serverFps) {
	}
	
	@Override
	public void onRtmpVideoBitrate(double bitrate) {
	}

	@Override
	public void onRtmpAudioBitrate(double bitrate) {
	}		
}
