/*
 * Wires the drawer toggle to the Toolbar and gives the drawer's About entry a click that closes
 * the drawer and opens the class set through setAboutActivity.
 */
package com.ixranix.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixranix.frames.kids2.R;

/**
 * The side drawer, opened from the Toolbar's navigation button; its entry opens the About screen.
 */
public class NavigationDrawer {

    private Class<?> aboutActivity;

    public NavigationDrawer(Activity activity, DrawerLayout drawer, Toolbar toolbar) {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, toolbar,
                R.string.tOpenDrawer, R.string.tCloseDrawer);
        drawer.addDrawerListener(toggle);
        // syncState draws the toggle icon to match whether the drawer is currently open or closed.
        toggle.syncState();

        activity.findViewById(R.id.drawer_about).setOnClickListener(v -> {
            drawer.closeDrawers();
            // aboutActivity is read at click time, so setting it after construction still takes
            // effect.
            activity.startActivity(new Intent(activity, aboutActivity));
        });
    }

    public void setAboutActivity(Class<?> aboutActivity) {
        this.aboutActivity = aboutActivity;
    }
}
