/*
 * Carries a location index, an update type code and a list of video paths. TYPE_UPDATE_DELETE,
 * TYPE_UPDATE_VALUE and TYPE_UPDATE_RELOAD (206 to 208) are the defined codes.
 */
package com.obtedor.screenrecorder.model.event;

import java.util.ArrayList;

public class EventUpdateListVideo {
    public static final int TYPE_UPDATE_DELETE = 206;
    public static final int TYPE_UPDATE_VALUE = 207;
    public static final int TYPE_UPDATE_RELOAD = 208;

    int location;
    int typeUpdate;
    ArrayList<String> lstPathVideo;

    public EventUpdateListVideo(int location, int typeUpdate, ArrayList<String> lstPathVideo) {
        this.location = location;
        this.typeUpdate = typeUpdate;
        // The list is kept by reference, so the sender and the receiver see the same ArrayList.
        this.lstPathVideo = lstPathVideo;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getTypeUpdate() {
        return typeUpdate;
    }

    public void setTypeUpdate(int typeUpdate) {
        this.typeUpdate = typeUpdate;
    }

    public ArrayList<String> getLstPathVideo() {
        return lstPathVideo;
    }

    public void setLstPathVideo(ArrayList<String> lstPathVideo) {
        this.lstPathVideo = lstPathVideo;
    }
}
