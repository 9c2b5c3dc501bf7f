/*
 * Pairs a reload flag with a media type code. TYPE_IMAGE (1300) and TYPE_VIDEO (1301) are the
 * codes defined here, but typeMedia is a plain int and any value is accepted.
 */
package com.obtedor.screenrecorder.model.event;

public class EventReloadFile {
    public static final int TYPE_IMAGE = 1300;
    public static final int TYPE_VIDEO = 1301;
    boolean reload;

    int typeMedia;

    public EventReloadFile(boolean reload, int typeMedia) {
        this.reload = reload;
        this.typeMedia = typeMedia;
    }

    public int getTypeMedia() {
        return typeMedia;
    }

    public void setTypeMedia(int typeMedia) {
        this.typeMedia = typeMedia;
    }

    public boolean isReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }
}
