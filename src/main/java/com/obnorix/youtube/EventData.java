/*
 * Immutable holder that YouTubeApi fills from the broadcast and stream it creates or lists; the
 * ingestion address is null when a listed broadcast has no stream found for it.
 */
package com.obnorix.youtube;

/**
 * One live event: the broadcast's id, the id of the stream bound to it, and where that stream is
 * published (the stream's ingestion address + "/" + its stream name).
 */
public class EventData {
    private final String mId;
    private final String mStreamId;
    private final String mIngestionAddress;

    public EventData(String id, String streamId, String ingestionAddress) {
        mId = id;
        mStreamId = streamId;
        mIngestionAddress = ingestionAddress;
    }

    public String getId() {
        return mId;
    }

    public String getmStreamId() {
        return mStreamId;
    }

    public String getIngestionAddress() {
        return mIngestionAddress;
    }
}
