/*
 * Maps the help menu's two items to activity classes set beforehand and starts the matching one;
 * every other item is left to the caller.
 */
package com.ixranix.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.ixranix.frames.kids2.R;

/**
 * Opens the screens of the options menu (menu_main_help).
 */
public class MenuHandler {

    private final Activity activity;
    private Class<?> aboutActivity;
    private Class<?> tutorialActivity;

    public MenuHandler(Activity activity) {
        this.activity = activity;
    }

    public void setAboutActivity(Class<?> aboutActivity) {
        this.aboutActivity = aboutActivity;
    }

    public void setTutorialActivity(Class<?> tutorialActivity) {
        this.tutorialActivity = tutorialActivity;
    }

    // true si la opción es del menú de ayuda
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> target;
        if (item.getItemId() == R.id.action_about)
            target = aboutActivity;
        else if (item.getItemId() == R.id.action_tutorial)
            target = tutorialActivity;
        else
            return false;
        // The setter for the chosen item must have been called first, because the Intent is built
        // from that class.
        activity.startActivity(new Intent(activity, target));
        return true;
    }
}
