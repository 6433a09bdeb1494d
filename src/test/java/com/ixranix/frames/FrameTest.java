/*
 * Robolectric tests of the frame step: the start state, browsing through the frames with
 * wraparound and locking, and OK moving on to the Photo step.
 */
package com.ixranix.frames;

import android.view.View;
import android.widget.ImageView;

import com.ixranix.frames.kids2.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The frame screen: start, browsing the frames, on to Photo. */
public class FrameTest extends FrameTestBase {

    @Test
    public void startsOnTheFrameScreen() {
        launch();
        assertEquals(0, group());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bOK1).getVisibility());
        // Frame 1 is shown from its drawable resource.
        assertEquals(R.drawable.marco1, shadowOf(((ImageView) activity.findViewById(R.id.imagen)).getDrawable()).getCreatedFromResId());
        assertEquals(1, activity.getCurrentFrame());
        View frame = activity.findViewById(R.id.gallery_layout);
        // marco1 is 200 x 300
        assertEquals(200.0 / 300, (double) frame.getWidth() / frame.getHeight(), 0.01);
    }

    @Test
    public void browsingWrapsAroundAndLocksEveryThirdFrame() {
        launch();
        clickText(R.id.b0, R.string.tForward);
        clickText(R.id.b0, R.string.tForward);
        // Two forwards from frame 1 reach frame 3, which is locked: OK is hidden and the unlock
        // button replaces it.
        assertEquals(3, activity.getCurrentFrame());
        assertEquals(View.GONE, activity.findViewById(R.id.bOK1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bUnlock).getVisibility());
        clickText(R.id.b0, R.string.tForward);
        assertEquals(4, activity.getCurrentFrame());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bOK1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bUnlock).getVisibility());
        clickText(R.id.b0, R.string.tForward);
        // Forward from frame 4 wraps to 1 and back from 1 wraps to 4, so exactly four frames are
        // expected.
        assertEquals(1, activity.getCurrentFrame());
        clickText(R.id.b0, R.string.tBack);
        assertEquals(4, activity.getCurrentFrame());
    }

    @Test
    public void okMovesToPhoto() {
        launch();
        click(R.id.bOK1);
        assertEquals(1, group());
        // The Photo step hides the frame browsing group, the thumbnail strip and the toolbar.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.b0).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lFav).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertTrue(activity.findViewById(R.id.bSelectGallery).isShown());
    }
}
