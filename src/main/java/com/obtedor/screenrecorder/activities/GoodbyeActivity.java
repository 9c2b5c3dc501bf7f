package com.obtedor.screenrecorder.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obtedor.screenrecorder.R;

/**
 * Exit screen that MainActivity opens after the second back press on the home tab. It only shows a
 * goodbye message; back closes it.
 */
public class GoodbyeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goodbye);
    }
}
