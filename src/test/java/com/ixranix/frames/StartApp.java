/*
 * Builds FrameActivity with the package's launch intent through
 * Robolectric.buildActivity(...).setup(), which runs the lifecycle up to a resumed, visible
 * activity, then idles the main looper. The decor view is drawn onto an ARGB_8888 bitmap of its
 * own laid-out size, and printButtons walks the view tree depth-first from the same root. Nothing
 * is asserted; the only outputs are the PNG and the printed lines.
 */
package com.ixranix.frames;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here: launches the manifest's launcher activity, writes
 * the screen to target/screen.png and prints the buttons that show. Run it with
 * mvn -B test -Dtest=StartApp (it is not part of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixranix.frames.kids2");
        Activity activity = Robolectric.buildActivity(FrameActivity.class, launch).setup().get();
        // Runs posted main-thread work so that it shows in the drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view was never laid out and its width or height is 0.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
        printButtons(root);
    }

    private static void printButtons(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // ImageButton does not extend Button, so it is labelled by its id's entry name; a view
        // with no id falls back to its content description, printed as null when that is unset.
        if (view instanceof Button || view instanceof ImageButton || view.hasOnClickListeners())
            System.out.println("Shows: " + (view instanceof Button ? ((Button) view).getText()
                    : view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId())
                    : view.getContentDescription()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printButtons(((ViewGroup) view).getChildAt(i));
    }
}
