package com.obtedor.screenrecorder.model;

import android.graphics.Bitmap;

/**
 * One row of the Videos tab: the file's path, its type, its date and, once loaded, its thumbnail.
 * isChoose marks it as selected.
 */
public class ItemVideo {
    String pathVideo;
    int type;
    long date;
    Bitmap bitmap;
    boolean isChoose;

    public ItemVideo(String pathVideo, int type, long date) {
        this.pathVideo = pathVideo;
        this.type = type;
        this.date = date;
    }

    public String getPathVideo() {
        return pathVideo;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    public long getDate() {
        return date;
    }
}
