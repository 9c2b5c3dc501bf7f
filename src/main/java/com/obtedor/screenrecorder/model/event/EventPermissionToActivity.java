/*
 * Bundles an int request code, a list of permission names and an ISuccessRequestPermission
 * callback, each exposed through a getter and setter.
 */
package com.obtedor.screenrecorder.model.event;

import com.obtedor.screenrecorder.model.ISuccessRequestPermission;

import java.util.ArrayList;

public class EventPermissionToActivity {
    int locationRequest;

    ArrayList<String> permission;

    ISuccessRequestPermission isSuccessRequestPermission;

    public EventPermissionToActivity(int locationRequest, ArrayList<String> permission, ISuccessRequestPermission isSuccessRequestPermission) {
        this.locationRequest = locationRequest;
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through getPermission.
        this.permission = permission;
        this.isSuccessRequestPermission = isSuccessRequestPermission;
    }

    public int getLocationRequest() {
        return locationRequest;
    }

    public void setLocationRequest(int locationRequest) {
        this.locationRequest = locationRequest;
    }

    public ArrayList<String> getPermission() {
        return permission;
    }

    public void setPermission(ArrayList<String> permission) {
        this.permission = permission;
    }

    public ISuccessRequestPermission getIsSuccessRequestPermission() {
        return isSuccessRequestPermission;
    }

    public void setIsSuccessRequestPermission(ISuccessRequestPermission isSuccessRequestPermission) {
        this.isSuccessRequestPermission = isSuccessRequestPermission;
    }
}
