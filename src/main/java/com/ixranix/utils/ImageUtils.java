/*
 * Static helpers for bitmaps: clearing an ImageView, decoding a resource downsampled to a
 * requested size, and setting a saved file as wallpaper with a toast telling the outcome.
 */
package com.ixranix.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixranix.frames.kids2.R;

public class ImageUtils {

    // Suelta la imagen de la vista
    public static void releaseImage(ImageView view) {
        view.setImageDrawable(null);
    }

    // Decodifica con el mayor inSampleSize potencia de 2 que mantiene ambos lados >= los pedidos
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled, and no pixels are
        // allocated.
        BitmapFactory.decodeResource(res, resId, options);

        int inSampleSize = 1;
        // Doubles while one more halving still leaves both sides at least the requested size; e.g.
        // 4000x3000 with a request of 1000x700 gives 4, since 8 would leave the width at 500.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth &&
                options.outHeight / (inSampleSize * 2) >= reqHeight)
            inSampleSize *= 2;

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    // Pone la imagen guardada como fondo de pantalla e informa del resultado
    public static void setWallpaper(Context context, String path) {
        int message = R.string.tWallpaper;
        try {
            // Any exception from decoding or setting is caught below, and the toast then shows the
            // error message.
            WallpaperManager.getInstance(context).setBitmap(BitmapFactory.decodeFile(path));
        } catch (Exception ex) {
            Log.e("ImageUtils", "setWallpaper", ex);
            message = R.string.eWallpaper;
        }
        Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show();
    }
}
