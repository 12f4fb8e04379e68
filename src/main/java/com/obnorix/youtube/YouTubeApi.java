/*
 * Wraps the YouTube Data API client for live broadcasts, live streams and uploaded videos. Each
 * method builds a request, runs it with execute() and maps the reply into EventData, VideoInfo, a
 * status string or the returned Video. Live events follow an order of calls: createLiveEvent
 * yields the ids and an ingestion address, something must publish to that address before
 * startEvent succeeds, and then endEvent and deleteEvent act on the broadcast id. The status
 * getters tell a caller when each step is allowed.
 */
package com.obnorix.youtube;

import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The YouTube Data API calls behind LiveStreamEvent and VideoUtils. Each runs on the caller's
 * thread and lets the client's IOException through.
 */
public class YouTubeApi {

    /**
     * Inserts a broadcast starting now and an RTMP stream of the given format, and binds them.
     */
    public static EventData createLiveEvent(YouTube youtube, String description, String title,
                                            String privacy, String vformat) throws IOException {
        // The scheduled start is the moment of the call, so the broadcast can go live as soon as
        // its stream is active.
        LiveBroadcastSnippet snippet = new LiveBroadcastSnippet()
                .setTitle(title)
                .setDescription(description)
                .setScheduledStartTime(new DateTime(System.currentTimeMillis()));
        LiveBroadcast broadcast = new LiveBroadcast()
                .setKind("youtube#liveBroadcast")
                .setSnippet(snippet)
                .setStatus(new LiveBroadcastStatus().setPrivacyStatus(privacy));
        // The reply replaces the local object, so broadcast.getId() below is the id the server
        // assigned.
        broadcast = youtube.liveBroadcasts()
                .insert(Arrays.asList("snippet", "status"), broadcast).execute();

        LiveStream stream = new LiveStream()
                .setKind("youtube#liveStream")
                .setSnippet(new LiveStreamSnippet().setTitle(title))
                .setCdn(new CdnSettings().setFormat(vformat).setIngestionType("rtmp"));
        stream = youtube.liveStreams()
                .insert(Arrays.asList("snippet", "cdn"), stream).execute();

        // Binding records the stream as the broadcast's bound stream, which getLiveEvents later
        // reads back through contentDetails.
        youtube.liveBroadcasts().bind(broadcast.getId(), Arrays.asList("id", "contentDetails"))
                .setStreamId(stream.getId()).execute();
        return new EventData(broadcast.getId(), stream.getId(), ingestionAddress(stream));
    }

    /**
     * My broadcasts, each with the stream bound to it.
     */
    public static List<EventData> getLiveEvents(YouTube youtube) throws IOException {
        // Only one page of at most 50 broadcasts is read; further pages are not requested.
        List<LiveBroadcast> broadcasts = youtube.liveBroadcasts()
                .list(Arrays.asList("id", "snippet", "contentDetails"))
                .setMine(true).setMaxResults(50L).execute().getItems();
        List<String> streamIds = new ArrayList<String>();
        for (LiveBroadcast broadcast : broadcasts) {
            String streamId = broadcast.getContentDetails().getBoundStreamId();
            // A broadcast with no bound stream adds no id here, but it still appears in the result
            // below.
            if (streamId != null)
                streamIds.add(streamId);
        }
        Map<String, LiveStream> streams = new HashMap<String, LiveStream>();
        // An empty id list skips the stream request entirely. For example, three broadcasts of
        // which two are bound lead to one liveStreams call with two ids.
        if (!streamIds.isEmpty()) {
            for (LiveStream stream : youtube.liveStreams().list(Arrays.asList("id", "cdn"))
                    .setId(streamIds).execute().getItems())
                streams.put(stream.getId(), stream);
        }
        List<EventData> events = new ArrayList<EventData>();
        for (LiveBroadcast broadcast : broadcasts) {
            String streamId = broadcast.getContentDetails().getBoundStreamId();
            // A null stream id, or a stream missing from the reply, gives null here and then a
            // null ingestion address.
            LiveStream stream = streams.get(streamId);
            events.add(new EventData(broadcast.getId(), streamId,
                    stream != null ? ingestionAddress(stream) : null));
        }
        return events;
    }

    public static void startEvent(YouTube youtube, String broadcastId) throws IOException {
        // Moves the broadcast to "live"; the service refuses this while the bound stream is not
        // active.
        youtube.liveBroadcasts().transition("live", broadcastId, Arrays.asList("status")).execute();
    }

    public static void endEvent(YouTube youtube, String broadcastId) throws IOException {
        youtube.liveBroadcasts().transition("complete", broadcastId, Arrays.asList("status")).execute();
    }

    public static void deleteEvent(YouTube youtube, String broadcastId) throws IOException {
        youtube.liveBroadcasts().delete(broadcastId).execute();
    }

    /**
     * The broadcast's life cycle status, such as "ready" or "live"; null when it is unknown.
     */
    public static String getEventStatus(YouTube youtube, String broadcastId) throws IOException {
        List<LiveBroadcast> items = youtube.liveBroadcasts().list(Arrays.asList("status"))
                .setId(Arrays.asList(broadcastId)).execute().getItems();
        // Takes the first item only; an unknown id yields an empty list and so null.
        return items.isEmpty() ? null : items.get(0).getStatus().getLifeCycleStatus();
    }

    /**
     * The stream's status, such as "ready", "active" or "inactive"; null when it is unknown.
     */
    public static String getStreamStatusWithStreamId(YouTube youtube, String streamId) throws IOException {
        List<LiveStream> items = youtube.liveStreams().list(Arrays.asList("status"))
                .setId(Arrays.asList(streamId)).execute().getItems();
        return items.isEmpty() ? null : items.get(0).getStatus().getStreamStatus();
    }

    public static List<VideoInfo> listMyVideos(YouTube youtube) throws IOException {
        List<VideoInfo> videos = new ArrayList<VideoInfo>();
        // Searches the caller's own channel for videos only, reading one page of at most 50
        // results.
        for (SearchResult result : youtube.search().list(Arrays.asList("snippet"))
                .setForMine(true).setType(Arrays.asList("video")).setMaxResults(50L)
                .execute().getItems()) {
            VideoInfo info = new VideoInfo();
            info.channelId = result.getSnippet().getChannelId();
            info.videoId = result.getId().getVideoId();
            info.title = result.getSnippet().getTitle();
            info.description = result.getSnippet().getDescription();
            videos.add(info);
        }
        return videos;
    }

    /**
     * Uploads the file as a resumable media upload that reports to a ProgressListener.
     */
    public static Video uploadVideo(YouTube youtube, String videoFile, String title,
                                    String description, List<String> tags, String privacy)
            throws IOException {
        Video video = new Video()
                .setSnippet(new VideoSnippet().setTitle(title).setDescription(description).setTags(tags))
                .setStatus(new VideoStatus().setPrivacyStatus(privacy));
        File file = new File(videoFile);
        InputStreamContent content = new InputStreamContent("video/*",
                new BufferedInputStream(new FileInputStream(file)));
        // The length is taken from the file so the uploader knows the full size in advance.
        content.setLength(file.length());
        YouTube.Videos.Insert insert = youtube.videos()
                .insert(Arrays.asList("snippet", "status"), video, content);
        // Turning direct upload off makes the media uploader use the resumable protocol, sending
        // the file in parts and calling the listener as it goes.
        insert.getMediaHttpUploader().setDirectUploadEnabled(false)
                .setProgressListener(new ProgressListener());
        return insert.execute();
    }

    public static void deleteVideo(YouTube youtube, String videoId) throws IOException {
        youtube.videos().delete(videoId).execute();
    }

    private static String ingestionAddress(LiveStream stream) {
        // Joins the address and the stream name with a slash: address A and name N give "A/N",
        // which callers can split at the last slash to get the name back.
        return stream.getCdn().getIngestionInfo().getIngestionAddress()
                + "/" + stream.getCdn().getIngestionInfo().getStreamName();
    }
}
