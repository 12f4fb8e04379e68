/*
 * Plain holder for one video's channel, ID, title and description.
 */
package com.obnorix.youtube;

public class VideoInfo {
    public String channelId;
    public String videoId;
    public String title;
    public String description;
}
