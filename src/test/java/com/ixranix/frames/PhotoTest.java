/*
 * Robolectric tests that drive FrameActivity through its photo step: a gallery pick, the hand-off
 * to an external camera app and then to the cropper, a shared image, the ChromaActivity colour-key
 * screen, the built-in camera and its pause and resume cycle, permission denials, and dragging and
 * pinching the placed photo. Each test reaches the step through FrameTestBase helpers such as
 * toPhoto or loadFromGallery and acts through clicks or dispatched touch events. It then checks
 * started intents, toasts, rendered pixels, the value of group() and values read with field.
 * Permissions are either granted up front with grant or answered afterwards, by feeding a
 * permission-request result back through result.
 */
package com.ixranix.frames;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixranix.camera.CameraPreview;
import com.ixranix.frames.kids2.R;
import com.ixranix.utils.chroma.ChromaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** State Photo: gallery, camera app, shared image, chroma, built-in camera, placing the photo. */
public class PhotoTest extends FrameTestBase {

    @Test
    public void photoFromTheGallery() throws Exception {
        loadFromGallery();
        View preview = activity.findViewById(R.id.gallery_preview);
        // The centre pixel of the rendered preview must have a non-zero alpha, so the gallery
        // image has to be drawn at least over the middle of the preview.
        assertNotEquals(0, Color.alpha(draw(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2)));

        click(R.id.bOK2);
        // Confirming with bOK2 must move group() to 2 and leave a picture in imagenGalleries.
        assertEquals(2, group());
        assertTrue(showsPicture(R.id.imagenGalleries));
    }

    @Test
    public void photoFromTheCameraApp() throws Exception {
        // Both permissions are granted first, so the click is expected to start the capture intent
        // directly; cameraDeniedShowsTheErrorAndOpensNothing covers the case where they are asked
        // for.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        toPhoto();
        click(R.id.bSelectExternalCamera);
        Intent capture = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri must be a content Uri under the app's provider authority rather than a
        // file Uri.
        assertEquals("content", output.getScheme());
        assertEquals("com.ixranix.frames.kids2.provider", output.getAuthority());
        File photo = field("externalPhotoFile");
        assertEquals("Original", photo.getParentFile().getName());
        // The target file has to exist, inside a folder named Original, before the camera app
        // returns.
        assertTrue(photo.exists());

        // The camera app returns with no data intent, so the photo is expected only in the
        // EXTRA_OUTPUT file, and the cropper receives a file Uri for that same file.
        result(capture, null);
        Intent crop = nextStarted();
        assertEquals(CROP, crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), crop.getData());
    }

    @Test
    public void noCameraAppLeavesNoFile() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        toPhoto();
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so the
        // capture intent finds no camera app here.
        shadowOf(app()).checkActivities(true);
        click(R.id.bSelectExternalCamera);
        assertEquals(activity.getString(R.string.eExtCamara), ShadowToast.getTextOfLatestToast());
        File photo = field("externalPhotoFile");
        // After the failure the prepared file must not be on disk, and the gallery button must
        // stay usable.
        assertFalse(photo.exists());
        assertTrue(activity.findViewById(R.id.bSelectGallery).isEnabled());
    }

    @Test
    public void sharedImageGoesStraightToTheCropper() {
        // This Uri is only compared for equality, so it never has to point at real media.
        Uri shared = Uri.parse("content://media/external/images/media/7");
        // The component is set explicitly, so the ACTION_SEND intent reaches FrameActivity without
        // intent resolution.
        launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared)
                .setClassName(app(), FrameActivity.class.getName()));
        // With a shared image, bOK1 skips the picker and goes straight to the crop, and that crop
        // must carry the shared Uri unchanged.
        click(R.id.bOK1);
        Intent crop = nextStarted();
        assertEquals(CROP, crop.getComponent().getClassName());
        assertEquals(shared, crop.getData());
    }

    @Test
    public void chromaMakesTheTappedColourTransparent() throws Exception {
        // The result is a 100x50 bitmap whose left 50x50 square is red and whose right half stays
        // blue.
        Bitmap two = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        two.eraseColor(Color.BLUE);
        for (int x = 0; x < 50; x++)
            for (int y = 0; y < 50; y++)
                two.setPixel(x, y, Color.RED);
        File in = new File(app().getCacheDir(), "two.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(in)) {
            // PNG at quality 100 is lossless, so the chroma screen reads exactly RED and BLUE.
            two.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The output has no extension; BitmapFactory below decodes it by its content.
        File out = new File(app().getCacheDir(), "chroma");
        Intent intent = new Intent(app(), ChromaActivity.class).putExtra("image", in.getPath())
                .putExtra("output", Uri.fromFile(out));
        ChromaActivity chroma = Robolectric.buildActivity(ChromaActivity.class, intent).setup().get();
        // Lets queued main-thread work finish before the view's size is read for the touch
        // position.
        idle();

        View image = chroma.findViewById(R.id.chroma_image);
        long now = SystemClock.uptimeMillis();
        // Un cuarto del ancho, a media altura: la mitad roja
        float x = image.getWidth() / 4f;
        float y = image.getHeight() / 2f;
        // A down and an up at the same point and time, with meta state 0, form a single tap.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        chroma.findViewById(R.id.bChromaOK).performClick();

        assertEquals(android.app.Activity.RESULT_OK, shadowOf(chroma).getResultCode());
        Bitmap result = BitmapFactory.decodeFile(out.getPath());
        // Pixel (10, 25) is in the red half and must now be fully transparent, while (90, 25) in
        // the blue half must stay exactly opaque blue.
        assertEquals(0, Color.alpha(result.getPixel(10, 25)));
        assertEquals(Color.BLUE, result.getPixel(90, 25));
    }

    /**
     * addCameraInfo registers camera id 0 with Robolectric, so the activity finds a camera to open
     * before the camera permission and the button are used.
     */
    private void openCamera() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        grant(Manifest.permission.CAMERA);
        toPhoto();
        click(R.id.bSelectCamera);
    }

    @Test
    public void builtInCameraTakesThePhoto() throws Exception {
        openCamera();
        FrameLayout container = activity.findViewById(R.id.camera_preview);
        // The live preview must be inserted as the first child of the camera_preview container.
        assertTrue(container.getChildAt(0) instanceof CameraPreview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bPhoto).getVisibility());

        Camera camera = field("camera");
        click(R.id.bPhoto);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Reporting a successful autofocus is what leads the activity on to take the picture.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The picture was taken: Robolectric's JPEG callback has 0 bytes, so the camera is released
        assertTrue(shadowOf(camera).isReleased());

        // A green JPEG is passed directly, in place of the empty data Robolectric supplies.
        activity.onPictureTaken(jpeg(Color.GREEN), camera);
        idle();

        Bitmap shown = draw(activity.findViewById(R.id.imagenCamera));
        // The green channel is tested against a threshold rather than an exact colour, because
        // JPEG is lossy.
        assertTrue(Color.green(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 200);
        assertEquals(2, group());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() throws Exception {
        openCamera();
        Camera first = field("camera");
        // Pausing must release the opened camera, and resuming must open a different one that is
        // not released and add a new preview.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        Camera second = field("camera");
        assertFalse(shadowOf(second).isReleased());
        assertTrue(((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
    }

    // Contesta la petición de permisos como lo hace Android, a través de su resultado
    private void answerPermissions(String[] permissions, int... results) {
        // The request shows up as the next started activity; the results array must list its
        // answers in the same order as permissions.
        result(nextStarted(), new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void cameraDeniedShowsTheErrorAndOpensNothing() throws Exception {
        // No permission is granted here, so each click below starts a permission request instead
        // of the camera.
        toPhoto();
        click(R.id.bSelectCamera);
        answerPermissions(new String[]{Manifest.permission.CAMERA}, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.eCamara), ShadowToast.getTextOfLatestToast());
        // After the denial the eCamara toast shows and the camera field stays null.
        assertNull(field("camera"));

        // Storage granted and camera denied for the camera app: the error shows and nothing is asked again
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clearing the started activities means the null from nextStarted at the end refers only
        // to what follows this click.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.bSelectExternalCamera);
        answerPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.eErrorFichero), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void dragMovesAndPinchScalesThePhoto() throws Exception {
        loadFromGallery();
        View preview = activity.findViewById(R.id.gallery_preview);
        Bitmap before = draw(preview);
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 160, 130, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 160, 130, 0));
        Bitmap moved = draw(preview);
        assertFalse(before.sameAs(moved));

        // Two fingers moving apart make it larger
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The pointer index 1 is packed into the action bits, so this is the second finger going
        // down; the fingers start 40 px apart.
        preview.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids, 20));
        // Moving from half-distance 20 to 80 spreads the fingers from 40 to 160 px, so more opaque
        // pixels are expected.
        preview.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_MOVE, ids, 80));
        Bitmap pinched = draw(preview);
        assertTrue(opaquePixels(pinched) > opaquePixels(moved));
    }

    /**
     * Builds a two-pointer event centred at (130, 150) with each finger half px from the centre;
     * half 20 gives x 110 and 150. The trailing arguments are meta state, button state, x and y
     * precision 1, device id, edge flags, source and flags.
     */
    private static MotionEvent fingers(long now, int action, MotionEvent.PointerProperties[] ids, float half) {
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
        a.x = 130 - half;
        b.x = 130 + half;
        a.y = b.y = 150;
        return MotionEvent.obtain(now, now, action, 2, ids, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
