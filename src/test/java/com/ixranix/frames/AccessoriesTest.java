/*
 * Robolectric tests of the Accessories step, button group 2: text through EditorActivity, stickers
 * through AccessoriesActivity, background colour, a missing editor module, and the OK that
 * flattens everything and moves to Rotate. Each test reaches the step through toAccessories.
 * Results from started activities are fed back with result(), and accessoryShown checks that the
 * preview has drawn something by counting non-transparent pixels.
 */
package com.ixranix.frames;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ixranix.dynamic.editor.EditorActivity;
import com.ixranix.dynamic.stickers.AccessoriesActivity;
import com.ixranix.frames.kids2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** State Accessories: text, stickers, background colour, module failure, ok3. */
public class AccessoriesTest extends FrameTestBase {

    /**
     * Frame, then Photo without a picture, then Accessories; the assert ensures group 2 is
     * showing.
     */
    private void toAccessories() {
        launch();
        click(R.id.bOK1);
        click(R.id.bOK2);
        assertEquals(2, group());
    }

    private boolean accessoryShown() {
        // More than zero visible pixels means an accessory was drawn.
        return opaquePixels(draw(activity.findViewById(R.id.accessory_preview))) > 0;
    }

    private void addSticker() {
        clickText(R.id.b2, R.string.tStickers);
        Intent started = nextStarted();
        assertEquals(AccessoriesActivity.class.getName(), started.getComponent().getClassName());
        AccessoriesActivity stickers = Robolectric.buildActivity(AccessoriesActivity.class, started).setup().get();
        ((android.view.ViewGroup) ((android.view.ViewGroup) stickers.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        result(started, shadowOf(stickers).getResultIntent());
    }

    @Test
    public void textIsInstalledOnceThenAdded() {
        toAccessories();
        // press does not idle, so the progress bar can be checked while the module install is
        // still pending.
        press(R.id.b2, R.string.tText);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        Intent started = nextStarted();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started).setup().get();
        editor.findViewById(R.id.bEditorOK).performClick();
        // Empty text is refused with a toast, and the editor stays open.
        assertEquals(activity.getString(R.string.eTextoVacio), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        ((EditText) editor.findViewById(R.id.editor_text)).setText("Hola");
        editor.findViewById(R.id.bEditorOK).performClick();
        assertTrue(editor.isFinishing());
        result(started, shadowOf(editor).getResultIntent());
        assertTrue(accessoryShown());

        // The second request starts the editor straight away, with no new install step.
        press(R.id.b2, R.string.tText);
        assertEquals(EditorActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void installReportWaitsWhileTheScreenIsPaused() {
        toAccessories();
        shadowOf(app()).clearNextStartedActivities();
        press(R.id.b2, R.string.tText);
        // Pausing before the looper runs holds back the install result. The editor must not start
        // until the screen resumes.
        controller.pause();
        idle();
        assertNull(nextStarted());
        controller.resume();
        idle();
        assertEquals(EditorActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void stickerIsAdded() {
        toAccessories();
        addSticker();
        assertTrue(accessoryShown());
    }

    @Test
    public void backgroundColourIsChosenOrCleared() {
        toAccessories();
        View background = activity.findViewById(R.id.gallery_layout_2);

        clickText(R.id.b2, R.string.tColor);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView colours = dialog.getListView();
        // Selects list item 4, which the next assert expects to be pure green, hue 120.
        colours.performItemClick(colours.getAdapter().getView(4, null, colours), 4, 4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.HSVToColor(new float[]{120f, 1f, 1f}), ((ColorDrawable) background.getBackground()).getColor());
        assertTrue(activity.findViewById(R.id.bPhoto).isEnabled());

        clickText(R.id.b2, R.string.tColor);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button clears the background to transparent and still leaves the flow
        // usable.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) background.getBackground()).getColor());
        assertTrue(activity.findViewById(R.id.bPhoto).isEnabled());
    }

    @Test
    public void missingModuleGivesNavigationBack() {
        // Removing the editor activity from the package manager makes the text module unavailable.
        shadowOf(app().getPackageManager()).removeActivity(
                new ComponentName(app(), "com.ixranix.dynamic.editor.EditorActivity"));
        toAccessories();
        shadowOf(app()).clearNextStartedActivities();
        clickText(R.id.b2, R.string.tText);
        assertNull(nextStarted());
        assertTrue(activity.findViewById(R.id.bPhoto).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void ok3FlattensPhotoAndStickerIntoTheFramesAspect() throws Exception {
        // A registered camera plus the CAMERA permission lets the photo step open the camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        grant(Manifest.permission.CAMERA);
        launch();
        click(R.id.bOK1);
        click(R.id.bSelectCamera);
        // Feeds a blue JPEG straight into the picture callback, using the activity's own camera
        // field.
        activity.onPictureTaken(jpeg(Color.BLUE), (Camera) field("camera"));
        idle();
        addSticker();

        clickText(R.id.b2, R.string.tAceptar);
        assertEquals(3, group());
        Bitmap picture = field("bitmapfoto");
        // The flattened picture takes the frame's 200 x 300 aspect, within 0.01.
        assertEquals(200.0 / 300, (double) picture.getWidth() / picture.getHeight(), 0.01);
        boolean photo = false;
        boolean sticker = false;
        for (int x = 0; x < picture.getWidth(); x++)
            for (int y = 0; y < picture.getHeight(); y++) {
                int p = picture.getPixel(x, y);
                // JPEG shifts colours, so the photo is matched by loose blue thresholds, while the
                // sticker is matched by its exact ARGB value.
                photo |= Color.blue(p) > 200 && Color.red(p) < 60 && Color.green(p) < 60;
                sticker |= p == 0xFFFDD835;
            }
        assertTrue(photo);
        assertTrue(sticker);
    }
}
