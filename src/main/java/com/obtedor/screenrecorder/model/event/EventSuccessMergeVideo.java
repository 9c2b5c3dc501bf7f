/*
 * Carries a success flag, a file path and a typeTranfer code. TYPE_MERGE (1290) and
 * TYPE_MERGE_RECODER (1291) are the codes defined here, but any int is accepted.
 */
package com.obtedor.screenrecorder.model.event;

public class EventSuccessMergeVideo {
    public static int TYPE_MERGE = 1290;
    public static int TYPE_MERGE_RECODER = 1291;
    boolean isSuccess;
    String pathFile;
    int typeTranfer;

    public EventSuccessMergeVideo(boolean isSuccess, String pathFile , int typeTranfer) {
        this.isSuccess = isSuccess;
        this.pathFile = pathFile;
        this.typeTranfer = typeTranfer;
    }

    public int getTypeTranfer() {
        return typeTranfer;
    }

    public void setTypeTranfer(int typeTranfer) {
        this.typeTranfer = typeTranfer;
    }

    public String getPathFile() {
        return pathFile;
    }

    public void setPathFile(String pathFile) {
        this.pathFile = pathFile;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }
}
