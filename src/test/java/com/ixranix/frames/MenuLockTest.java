/*
 * Robolectric tests of the menu, the first-run tutorial, the navigation drawer, locking and
 * unlocking frames with a rewarded ad, state kept across recreation, and Back. Locked-frame tests
 * move to frame 3 and open the unlock dialog. The rewarded tests turn RewardedAd.testFill on, and
 * turn it off again before relaunching.
 */
package com.ixranix.frames;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ixranix.frames.kids2.R;
import com.ixranix.utils.AboutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menu, tutorial, drawer, frame lock and unlock, recreation and back. */
public class MenuLockTest extends FrameTestBase {

    /**
     * Class name of the next started activity.
     */
    private String started() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void menuOpensAboutAndTutorial() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent about = nextStarted();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The About screen's first content view must be text that contains "1.0".
        assertTrue(text.getText().toString().contains("1.0"));

        shadowOf(activity).clickMenuItem(R.id.action_tutorial);
        assertEquals(TutorialActivity.class.getName(), started());
    }

    @Test
    public void tutorialOpensUntilItsButtonIsPressed() {
        launch();
        // The tutorial starts by itself on the first launch.
        Intent tutorial = nextStarted();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        screen.findViewById(R.id.bEntendido).performClick();
        assertTrue(screen.isFinishing());

        launch();
        // Once its button has been pressed, a new launch starts no tutorial.
        assertNull(nextStarted());
    }

    @Test
    public void drawerOpensFromTheToolbarAndItsEntryOpensAbout() {
        launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks the toolbar's ImageButton children, which include the navigation icon that opens
        // the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        // The drawer slides in as the window is drawn
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Twenty 50 ms steps, one second in all, with a draw of the window after each step so the
        // slide animation advances.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            draw(activity.getWindow().getDecorView());
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        click(R.id.drawer_about);
        assertEquals(AboutActivity.class.getName(), started());
    }

    private void toLockedFrame() {
        launch();
        clickText(R.id.b0, R.string.tForward);
        clickText(R.id.b0, R.string.tForward);
        // Frame 3 is locked, so the unlock button is showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bUnlock).getVisibility());
        click(R.id.bUnlock);
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void unlockWithoutAnAdKeepsTheFrameLocked() {
        toLockedFrame();
        // Accepting with no ad loaded gives an error toast and leaves the frame locked.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.eRewardedAd), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bUnlock).getVisibility());

        click(R.id.bUnlock);
        // Declining the dialog also keeps it locked.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bUnlock).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bOK1).getVisibility());
    }

    @Test
    public void rewardedAdUnlocksTheFrameForGood() {
        // With fill on, the ad loads and accepting grants the reward, which unlocks frame 3.
        RewardedAd.testFill = true;
        toLockedFrame();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bOK1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bUnlock).getVisibility());

        RewardedAd.testFill = false;
        // A fresh launch with fill off still finds frame 3 unlocked, because the flag lives in
        // shared preferences.
        launch();
        clickText(R.id.b0, R.string.tForward);
        clickText(R.id.b0, R.string.tForward);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bOK1).getVisibility());
    }

    @Test
    public void recreationKeepsRotateWithItsPictureAndTheFrame() {
        launch();
        clickText(R.id.b0, R.string.tForward);
        okToRotate();
        // Recreation must keep the Rotate step, its picture and frame 2.
        activity = controller.recreate().get();
        idle();
        assertEquals(3, group());
        assertTrue(showsPicture(R.id.imagenAccesories));
        assertEquals(2, activity.getCurrentFrame());
    }

    @Test
    public void recreationKeepsPhotoWithItsPicture() throws Exception {
        loadFromGallery();
        activity = controller.recreate().get();
        idle();
        assertEquals(1, group());
        assertTrue(showsPicture(R.id.imagenGalleries));
    }

    @Test
    public void backFinishes() {
        launch();
        // Back on the frame screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
