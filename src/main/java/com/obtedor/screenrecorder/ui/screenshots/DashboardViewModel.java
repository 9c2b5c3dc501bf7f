/*
 * Holds one fixed label string in a MutableLiveData set once in the constructor, which observers
 * read through getText as read-only LiveData.
 */
package com.obtedor.screenrecorder.ui.screenshots;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DashboardViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public DashboardViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
