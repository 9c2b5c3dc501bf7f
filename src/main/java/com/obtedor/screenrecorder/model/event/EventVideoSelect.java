/*
 * Carries a location, a visibility flag, a count and a list of video paths for a selection update.
 */
package com.obtedor.screenrecorder.model.event;

import java.util.ArrayList;

public class EventVideoSelect {
    boolean isShow = false;
    int location;

    int count;

    ArrayList<String> lstVideo;

    public EventVideoSelect(int location, boolean isShow, int count, ArrayList<String> lstVideo) {
        // The field initializer of false is always overwritten here by the constructor argument.
        this.isShow = isShow;
        this.location = location;
        // count is stored on its own and is not derived from lstVideo, so the two can disagree.
        this.count = count;
        this.lstVideo = lstVideo;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<String> getLstVideo() {
        return lstVideo;
    }

    public void setLstVideo(ArrayList<String> lstVideo) {
        this.lstVideo = lstVideo;
    }
}
