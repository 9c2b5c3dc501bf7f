package com.obtedor.screenrecorder.view;

/**
 * One screenshot of the gallery grid: its file, whether it is chosen and when it was made.
 */
public class ItemImage {
    private String pathImage;
    private boolean statusChoose;
    private long timeCreate;

    /**
     * size (the cell width) and type are not kept: the grid lays its cells out itself.
     */
    public ItemImage(String pathImage, boolean statusChoose, int size, int type, long timeCreate) {
        this.pathImage = pathImage;
        this.statusChoose = statusChoose;
        this.timeCreate = timeCreate;
    }

    public String getPathImage() {
        return pathImage;
    }

    public boolean isStatusChoose() {
        return statusChoose;
    }

    public void setStatusChoose(boolean statusChoose) {
        this.statusChoose = statusChoose;
    }

    public long getTimeCreate() {
        return timeCreate;
    }
}
