/*
 * Loads the picture whose path arrives in the "image" extra and shows it. The grayscale and sepia
 * buttons each redraw the untouched original through a ColorMatrix filter into a new bitmap, so
 * effects replace one another rather than stacking. save compresses whatever result holds to a
 * JPEG in a file that PhotoFiles creates from the source folder's name, then asks the media
 * scanner to index it.
 */
package com.ixranix.utils.imageeffect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.kids2.R;
import com.ixranix.utils.PhotoFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Colour effects on the saved picture ("image", its path); save writes the result as a new JPEG
 * in the same folder.
 */
public class ImageEffectActivity extends AppCompatActivity {

    private File source;
    private Bitmap original;
    private Bitmap result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_effect);

        source = new File(getIntent().getStringExtra("image"));
        original = BitmapFactory.decodeFile(source.getPath());
        // result starts as the original itself, so saving before any effect writes the unchanged
        // picture.
        result = original;
        ((ImageView) findViewById(R.id.effect_image)).setImageBitmap(result);
    }

    public void grayscale(View v) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns each pixel into its luminance grey.
        matrix.setSaturation(0);
        applyEffect(matrix);
    }

    public void sepia(View v) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrix tint = new ColorMatrix();
        // Applied after the grey step, this scales red by 1, green by 0.9 and blue by 0.7, so a
        // grey of 200 becomes (200, 180, 140).
        tint.setScale(1f, 0.9f, 0.7f, 1f);
        matrix.postConcat(tint);
        applyEffect(matrix);
    }

    private void applyEffect(ColorMatrix matrix) {
        // Each effect draws into a fresh ARGB_8888 bitmap from original, so pressing sepia after
        // grayscale gives plain sepia.
        result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(original, 0, 0, paint);
        ((ImageView) findViewById(R.id.effect_image)).setImageBitmap(result);
    }

    public void save(View v) {
        try {
            File file = PhotoFiles.createImageFile(source.getParentFile().getName(), null);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // JPEG quality 90 of 100.
                result.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
            // The broadcast asks the media scanner to add the new file so it shows up in gallery
            // apps.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            Toast.makeText(this, getString(R.string.tGuardar), Toast.LENGTH_SHORT).show();
        } catch (IOException ex) {
            Toast.makeText(this, getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
        }
    }
}
