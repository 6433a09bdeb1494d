/*
 * Loads the image file as a mutable copy and shows it. Each finger lift is mapped into bitmap
 * coordinates, and every pixel close to the tapped colour is cleared. Repeated taps keep editing
 * the same bitmap. If the write in accept fails, a toast appears and the screen stays open.
 */
package com.ixranix.utils.chroma;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.kids2.R;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Background removal: a tap on the picture ("image", a file path) makes every pixel close to the
 * tapped colour transparent; accept writes the picture as PNG to "output" and returns it.
 */
public class ChromaActivity extends AppCompatActivity {

    // Diferencia máxima por canal para que un píxel se considere del color elegido
    private static final int TOLERANCE = 60;

    private Bitmap bitmap;
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chroma);

        // decodeFile gives an immutable bitmap; copy makes a mutable ARGB_8888 one, which
        // setPixels needs and which can hold transparency.
        bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("image")).copy(Bitmap.Config.ARGB_8888, true);
        image = (ImageView) findViewById(R.id.chroma_image);
        image.setImageBitmap(bitmap);
        image.setOnTouchListener((v, event) -> {
            // Only ACTION_UP removes colour, so a drag clears once, where the finger lifts;
            // returning true keeps the rest of the gesture coming.
            if (event.getAction() == MotionEvent.ACTION_UP)
                removeColor(event.getX(), event.getY());
            return true;
        });
    }

    // Vuelve transparentes los píxeles parecidos al del punto tocado
    private void removeColor(float x, float y) {
        float[] point = {x, y};
        Matrix inverse = new Matrix();
        // The image matrix maps bitmap coordinates to view coordinates, so its inverse turns the
        // touch into a pixel position; e.g. with scale 2 and no offset, a tap at (100, 60) lands
        // on pixel (50, 30).
        image.getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        int px = (int) point[0];
        int py = (int) point[1];
        // A tap on the empty area around the picture falls outside the bitmap and does nothing.
        if (px < 0 || py < 0 || px >= bitmap.getWidth() || py >= bitmap.getHeight())
            return;

        int chroma = bitmap.getPixel(px, py);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Alpha is ignored; a pixel matches when red, green and blue are each within 60 of the
        // tapped pixel, e.g. (200,100,50) matches (240,130,20).
        for (int i = 0; i < pixels.length; i++)
            if (Math.abs(Color.red(pixels[i]) - Color.red(chroma)) <= TOLERANCE &&
                    Math.abs(Color.green(pixels[i]) - Color.green(chroma)) <= TOLERANCE &&
                    Math.abs(Color.blue(pixels[i]) - Color.blue(chroma)) <= TOLERANCE)
                pixels[i] = Color.TRANSPARENT;
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Set again so the view redraws with the changed pixels.
        image.setImageBitmap(bitmap);
    }

    public void accept(View v) {
        Uri output = getIntent().getParcelableExtra("output");
        // try-with-resources closes the stream even when the write fails.
        try (OutputStream os = getContentResolver().openOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException ex) {
            Toast.makeText(this, getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("output", output));
        finish();
    }
}
