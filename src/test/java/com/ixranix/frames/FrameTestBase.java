/*
 * Shared Robolectric base for the frame tests. It launches FrameActivity with the package's launch
 * intent and runs the main looper after actions so posted work finishes. Helpers click by id or by
 * button text, read which button group is visible, feed activity results back, read private fields
 * by reflection and make one-colour test pictures. After each test it resets the static ad fill
 * flags and empties FileProvider's cache, so one test's state does not reach the next. Subclasses
 * reach later steps with toPhoto, loadFromGallery and okToRotate.
 */
package com.ixranix.frames;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ixranix.frames.kids2.R;
import com.ixranix.utils.chroma.ChromaActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts FrameActivity as the manifest does and drives it through its buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameTestBase.ShadowMedia.class)
public abstract class FrameTestBase {

    /** Robolectric's getBitmap gives a blank picture of its own; this one decodes the file, as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Decodes the real bytes behind the uri so tests can check the loaded picture's colour
            // and size.
            return BitmapFactory.decodeStream(resolver.openInputStream(uri));
        }
    }

    /**
     * Class name of the crop screen, compared with the component of the started intent.
     */
    protected static final String CROP = "com.soundcloud.android.crop.CropImageActivity";
    /**
     * Order matters: the index in this array is what group() returns.
     */
    protected static final int[] GROUPS = {R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4};

    protected ActivityController<FrameActivity> controller;
    protected FrameActivity activity;

    @After
    public void reset() throws Exception {
        // testFill is static, so a test that turns it on would otherwise leave ads filled for
        // later tests.
        InterstitialAd.testFill = false;
        RewardedAd.testFill = false;
        // FileProvider keeps the roots of the first test's storage folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected FrameActivity launch(Intent intent) {
        // setup() runs create, start, postCreate and resume, so the activity is on screen when
        // this returns.
        controller = Robolectric.buildActivity(FrameActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected FrameActivity launch() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    protected static void idle() {
        // Runs everything queued on the main looper, such as posted layout passes and callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    // Pulsa el botón con ese texto dentro del grupo, como lo une el android:onClick del layout
    protected void press(int group, int text) {
        ViewGroup g = activity.findViewById(group);
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            // Matches the displayed text against the string resource, and clicks the first match
            // in the group.
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(activity.getString(text))) {
                child.performClick();
                return;
            }
        }
        // Fails the test when the group has no button with that text.
        throw new AssertionError("no button " + activity.getString(text));
    }

    /**
     * Unlike press, this also idles the looper. press alone suits tests that inspect state before
     * queued work runs.
     */
    protected void clickText(int group, int text) {
        press(group, text);
        idle();
    }

    protected void toPhoto() {
        launch();
        click(R.id.bOK1);
    }

    // Galería -> recorte -> croma -> gallery_preview
    protected void loadFromGallery() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        toPhoto();
        click(R.id.bSelectGallery);
        // The pick request must be ACTION_GET_CONTENT for any image type.
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A 40 x 60 green JPEG in the cache folder plays the picked gallery file.
        File picked = writePicture(new File(activity.getCacheDir(), "picked.jpg"), 40, 60, Color.GREEN, Bitmap.CompressFormat.JPEG);
        result(pick, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = nextStarted();
        assertEquals(CROP, crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(picked), crop.getData());

        // Writes the cropped picture to the output uri the app passed to the crop screen, as the
        // cropper would.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(cropped.getPath()), 40, 60, Color.GREEN, Bitmap.CompressFormat.JPEG);
        result(crop, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        Intent chromaIntent = nextStarted();
        assertEquals(ChromaActivity.class.getName(), chromaIntent.getComponent().getClassName());
        assertEquals(cropped.getPath(), chromaIntent.getStringExtra("image"));

        ChromaActivity chroma = Robolectric.buildActivity(ChromaActivity.class, chromaIntent).setup().get();
        // Accepts the chroma screen and returns its result to FrameActivity.
        chroma.findViewById(R.id.bChromaOK).performClick();
        result(chromaIntent, shadowOf(chroma).getResultIntent());
    }

    // Frame -> Photo -> Accessories -> Rotate, sin foto
    protected void okToRotate() {
        click(R.id.bOK1);
        click(R.id.bOK2);
        clickText(R.id.b2, R.string.tAceptar);
        assertEquals(3, group());
    }

    // Índice del grupo de botones visible: 0 Frame, 1 Photo, 2 Accessories, 3 Rotate, 4 Share
    protected int group() {
        // Returns the first visible group, or -1 when none is visible.
        for (int i = 0; i < GROUPS.length; i++)
            if (activity.findViewById(GROUPS[i]).getVisibility() == View.VISIBLE)
                return i;
        return -1;
    }

    protected void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected void result(Intent started, Intent data) {
        // Always reports RESULT_OK.
        shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, data);
        idle();
    }

    @SuppressWarnings("unchecked")
    protected <T> T field(String name) throws Exception {
        Field f = FrameActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    protected static Bitmap draw(View view) {
        // The view must already be laid out, since createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected static int opaquePixels(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0)
                    count++;
        return count;
    }

    protected static File writePicture(File file, int width, int height, int color, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the single colour close to exact after decoding.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    // Una foto JPEG de un solo color, como la entrega la cámara
    protected static byte[] jpeg(int color) {
        // 60 x 40, wider than high, like a landscape camera shot.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        return jpeg.toByteArray();
    }

    // setImageBitmap(null) leaves a drawable with no bitmap
    protected boolean showsPicture(int imageView) {
        Drawable drawable = ((ImageView) activity.findViewById(imageView)).getDrawable();
        // Requires a positive intrinsic width, so an empty drawable counts as no picture.
        return drawable != null && drawable.getIntrinsicWidth() > 0;
    }
}
