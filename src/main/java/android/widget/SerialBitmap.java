/*
 * Carries a Bitmap through Java serialization: the field itself is skipped, so writeObject stores
 * it as a PNG byte array and readObject decodes that array back into a new Bitmap.
 */
package android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A bitmap that travels in an Intent as a Serializable, written as PNG bytes.
 */
public class SerialBitmap implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so default serialization leaves it out; the two hooks below carry its pixels
     * instead.
     */
    public transient Bitmap bitmap;

    public SerialBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so quality 100 has no effect; bitmap must be set before writing or
        // compress fails.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        out.writeObject(png.toByteArray());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte[] png = (byte[]) in.readObject();
        // Reads back the array written above; decodeByteArray gives null if those bytes don't
        // decode.
        bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
