/*
 * Turns the typed text into a bitmap sized to fit it, with black text on transparent pixels, and
 * returns it to the caller as a serialized result; blank input only shows a toast and keeps the
 * screen open.
 */
package com.ixranix.dynamic.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SerialBitmap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.kids2.R;

/**
 * Text editor module (dyn_editor): renders the written text into a bitmap just large enough for it
 * and returns it as a SerialBitmap under "com.ixranix.editor.SER_KEY".
 */
public class EditorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
    }

    public void ok(View v) {
        String text = ((EditText) findViewById(R.id.editor_text)).getText().toString();
        // trim() makes text of only spaces count as empty too.
        if (text.trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.eTextoVacio), Toast.LENGTH_SHORT).show();
            return;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // 48 dp in pixels, e.g. 96 px at density 2.
        paint.setTextSize(48 * getResources().getDisplayMetrics().density);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Width is the measured text advance and height is the ascent-to-descent span, both
        // rounded up; ascent is negative, so descent - ascent is the full line height.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)),
                (int) Math.ceil(metrics.descent - metrics.ascent), Bitmap.Config.ARGB_8888);
        // Placing the baseline at -ascent puts the top of the tallest glyphs at y = 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);

        setResult(RESULT_OK, new Intent().putExtra("com.ixranix.editor.SER_KEY", new SerialBitmap(bitmap)));
        finish();
    }
}
