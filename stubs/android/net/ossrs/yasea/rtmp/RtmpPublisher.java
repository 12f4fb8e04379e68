/*
 * Stand-in for yasea's RTMP publisher interface (see SrsFlvMuxer): only the event handler that
 * RtmpHandler implements.
 */
package net.ossrs.yasea.rtmp;

public interface RtmpPublisher {

    interface EventHandler {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming(String msg);

        void onRtmpAudioStreaming(String msg);

        void onRtmpStopped(String msg);

        void onRtmpDisconnected(String msg);

        void onRtmpOutputFps(double fps);

        void onRtmpVideoBitrate(double bitrate);

        void onRtmpAudioBitrate(double bitrate);
    }
}
