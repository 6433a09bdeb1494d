/*
 * Builds one centred TextView with the app name and a version line, looked up from the package
 * manager at creation.
 */
package com.ixranix.utils;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.kids2.R;

/**
 * The app's name and version, read from its package.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // If the package lookup fails, the version line shows "?" and the screen still opens.
            version = "?";
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        // Size 20 is in sp, the unit setTextSize uses by default.
        text.setTextSize(20);
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.tVersion, version));
        setContentView(text);
    }
}
