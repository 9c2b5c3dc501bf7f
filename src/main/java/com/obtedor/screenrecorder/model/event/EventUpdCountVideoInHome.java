/*
 * Pairs a list type code with a video path. The defined codes are TYPE_ALL_VIDEO,
 * TYPE_ORIGIN_VIDEO, TYPE_EDIT_VIDEO and TYPE_UPDATE_AFTER_RELOAD, 200 to 203.
 */
package com.obtedor.screenrecorder.model.event;

public class EventUpdCountVideoInHome {
    public static final int TYPE_ALL_VIDEO = 200;
    public static final int TYPE_ORIGIN_VIDEO = 201;
    public static final int TYPE_EDIT_VIDEO = 202;
    public static final int TYPE_UPDATE_AFTER_RELOAD = 203;

    int typeListVideo;

    String videoPath;

    public EventUpdCountVideoInHome(int typeListVideo, String videoPath) {
        this.typeListVideo = typeListVideo;
        this.videoPath = videoPath;
    }

    public int getTypeListVideo() {
        return typeListVideo;
    }

    public void setTypeListVideo(int typeListVideo) {
        this.typeListVideo = typeListVideo;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
