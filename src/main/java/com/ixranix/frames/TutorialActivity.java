/*
 * Shows the tutorial layout; close stores "tutorialEnabled" as false in the default shared
 * preferences and finishes, while leaving any other way stores nothing.
 */
package com.ixranix.frames;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.kids2.R;

/**
 * The app's steps; its button closes it for good ("tutorialEnabled" false).
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
    }

    public void close(View v) {
        // apply writes asynchronously, so finish doesn't wait for the disk.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("tutorialEnabled", false).apply();
        finish();
    }
}
