/*
 * Robolectric tests for what follows the frame: turning the picture in the rotate step, saving it
 * as a JPEG, and the share-step actions of grayscale effect, wallpaper, send, Facebook link, back
 * to start and the app's gallery. Most tests reach the share step through save(), which grants
 * storage, reaches rotate through okToRotate and clicks Save. They then check started intents,
 * toasts, files on disk, the bitmap read from the bitmapfoto field, or group(), which is 3 while
 * rotating, 4 after saving and 0 back at the start. ShadowWallpaper replaces WallpaperManager in
 * one test and keeps the last bitmap in a static field.
 */
package com.ixranix.frames;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.ads.InterstitialAd;
import com.ixranix.frames.kids2.R;
import com.ixranix.utils.gallery.GalleryActivity;
import com.ixranix.utils.imageeffect.ImageEffectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rotate, save, the Share actions, back to the start and the gallery. */
public class ShareTest extends FrameTestBase {

    /** Robolectric's own WallpaperManager shadow cannot load on SDK 35; this one records the bitmap. */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaper {
        /**
         * Static, so the test reads the last bitmap without reaching the shadow instance.
         */
        static Bitmap bitmap;

        /**
         * Robolectric runs a shadow's __constructor__ in place of the real constructor; leaving it
         * empty skips the real setup entirely.
         */
        @Implementation
        protected void __constructor__(Object service, Context context, Handler handler) {
        }

        @Implementation
        protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
            // Keeps only the full image; the crop hint, backup flag and which are ignored, and 1
            // is returned as a fixed result.
            bitmap = fullImage;
            return 1;
        }
    }

    private void toRotate() {
        launch();
        okToRotate();
    }

    private File save() throws Exception {
        // Storage is granted first so that Save writes at once instead of asking; the saved file
        // comes from the pictureFile field.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        toRotate();
        clickText(R.id.b3, R.string.tSave);
        assertEquals(4, group());
        return field("pictureFile");
    }

    @Test
    public void rotateTurnsThePicture() throws Exception {
        toRotate();
        Bitmap picture = field("bitmapfoto");
        int width = picture.getWidth();
        int height = picture.getHeight();
        clickText(R.id.b3, R.string.tRight);
        picture = field("bitmapfoto");
        assertEquals(height, picture.getWidth());
        // A right turn swaps the sides, so a 300x400 picture becomes 400x300, and the ImageView
        // must then display the new bitmap; a left turn restores the original sizes.
        assertEquals(width, picture.getHeight());
        assertEquals(picture, ((android.graphics.drawable.BitmapDrawable) ((ImageView) activity.findViewById(R.id.imagen)).getDrawable()).getBitmap());
        clickText(R.id.b3, R.string.tLeft);
        picture = field("bitmapfoto");
        assertEquals(width, picture.getWidth());
        assertEquals(height, picture.getHeight());
    }

    @Test
    public void saveWritesTheJpegAndShowsTheGalleryShortcut() throws Exception {
        File saved = save();
        Bitmap picture = field("bitmapfoto");
        assertEquals(activity.getString(R.string.tRoute), saved.getParentFile().getName());
        // Only the sizes are compared with the decoded JPEG, since its pixels are lossy.
        Bitmap written = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(picture.getWidth(), written.getWidth());
        assertEquals(picture.getHeight(), written.getHeight());
        assertEquals(activity.getString(R.string.tGuardar), ShadowToast.getTextOfLatestToast());

        clickText(R.id.b4, R.string.tStart);
        // After a save, returning to the start shows the gallery shortcut.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bShowGallery).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void saveAfterBackgroundInLandscapeKeepsThePictureUpright() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The landscape qualifier plus a 90-degree display rotation puts the device sideways
        // before reaching rotate.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        toRotate();
        Bitmap picture = field("bitmapfoto");
        // Runs a full background cycle with state saved; the file written afterwards must keep the
        // picture's original width and height, not swapped ones.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        clickText(R.id.b3, R.string.tSave);
        Bitmap written = BitmapFactory.decodeFile(((File) field("pictureFile")).getPath());
        assertEquals(picture.getWidth(), written.getWidth());
        assertEquals(picture.getHeight(), written.getHeight());
    }

    @Test
    public void saveDeniedStaysInRotate() {
        toRotate();
        clickText(R.id.b3, R.string.tSave);
        // Answers Save's permission request directly with a denial, without the system dialog.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.eErrorFichero), ShadowToast.getTextOfLatestToast());
        // After the denial an error toast shows and group() stays 3, still in rotate.
        assertEquals(3, group());
    }

    @Test
    public void grayscaleEffectIsSavedAsANewGreyPicture() throws Exception {
        File saved = save();
        clickText(R.id.b4, R.string.tEffect);
        Intent started = nextStarted();
        assertEquals(ImageEffectActivity.class.getName(), started.getComponent().getClassName());
        // The effect screen receives the saved file's path in the image extra.
        assertEquals(saved.getPath(), started.getStringExtra("image"));

        ImageEffectActivity effects = Robolectric.buildActivity(ImageEffectActivity.class, started).setup().get();
        effects.findViewById(R.id.bGrayscale).performClick();
        effects.findViewById(R.id.bEffectSave).performClick();
        File[] files = saved.getParentFile().listFiles();
        assertEquals(2, files.length);
        // The folder must hold exactly the original plus one new file; since listFiles gives no
        // order, the new one is chosen as whichever differs from saved.
        File effect = files[0].equals(saved) ? files[1] : files[0];
        Bitmap grey = BitmapFactory.decodeFile(effect.getPath());
        // The frame's red border, now grey
        int p = grey.getPixel(2, grey.getHeight() / 2);
        // All three channels within 8 of each other means grey despite JPEG error, and not white
        // means the border was hit rather than the background.
        assertTrue(Math.abs(Color.red(p) - Color.green(p)) < 8 && Math.abs(Color.green(p) - Color.blue(p)) < 8);
        assertNotEquals(Color.WHITE, p);
    }

    @Test
    @Config(shadows = ShadowWallpaper.class)
    public void wallpaperGetsTheSavedPicture() throws Exception {
        File saved = save();
        clickText(R.id.b4, R.string.tWallpaperButton);
        Bitmap written = BitmapFactory.decodeFile(saved.getPath());
        // The wallpaper must get a bitmap of the same size as the saved file decoded from disk.
        assertEquals(written.getWidth(), ShadowWallpaper.bitmap.getWidth());
        assertEquals(written.getHeight(), ShadowWallpaper.bitmap.getHeight());
        assertEquals(activity.getString(R.string.tWallpaper), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendSharesTheSavedFileThroughTheProvider() throws Exception {
        File saved = save();
        clickText(R.id.b4, R.string.tSend);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ixranix.frames.kids2.provider", uri.getAuthority());
        // The chooser wraps an ACTION_SEND whose stream Uri goes through the app's provider
        // authority and names the saved file.
        assertTrue(uri.getPath().endsWith(saved.getName()));
    }

    @Test
    public void facebookOpensTheSharePageForTheAppsLink() throws Exception {
        save();
        clickText(R.id.b4, R.string.tFacebook);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Uri.encode escapes the store link plus package name, so it travels as one value appended
        // to the share page address.
        assertEquals(activity.getString(R.string.facebookShareUrl) + Uri.encode(activity.getString(R.string.storeUrl)
                + "com.ixranix.frames.kids2"), view.getDataString());

        // With no activity able to handle the VIEW intent, the second click must end in the
        // eFacebook toast.
        shadowOf(app()).checkActivities(true);
        clickText(R.id.b4, R.string.tFacebook);
        assertEquals(activity.getString(R.string.eFacebook), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startGoesBackToTheFrame() throws Exception {
        save();
        clickText(R.id.b4, R.string.tStart);
        assertEquals(0, group());
        // The main image must be rebuilt from R.drawable.marco1, with both overlay images left
        // empty.
        assertEquals(R.drawable.marco1, shadowOf(((ImageView) activity.findViewById(R.id.imagen)).getDrawable()).getCreatedFromResId());
        assertFalse(showsPicture(R.id.imagenAccesories));
        assertFalse(showsPicture(R.id.imagenGalleries));
    }

    @Test
    public void startWaitsForTheInterstitialToClose() throws Exception {
        // With testFill set, InterstitialAd.loadAd reports success, so an ad is ready when Start
        // is pressed.
        InterstitialAd.testFill = true;
        save();
        press(R.id.b4, R.string.tStart);
        assertEquals(4, group());
        idle();
        // InterstitialAd.show posts onAdClosed to the main looper, so group() stays 4 until idle()
        // runs that task and then becomes 0.
        assertEquals(0, group());
    }

    @Test
    public void galleryListsTheSavedPicture() throws Exception {
        File saved = save();
        clickText(R.id.b4, R.string.tStart);
        click(R.id.bShowGallery);
        Intent started = nextStarted();
        assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started).setup().get();
        // The gallery's grid is the first child of its content view; it must list one item, equal
        // to the saved File.
        GridView grid = (GridView) ((android.view.ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(saved, grid.getAdapter().getItem(0));
    }
}
