/*
 * Shows the stickers in one horizontal row, returns the tapped sticker's resource id as an int
 * extra and closes at once; leaving with back sets no result.
 */
package com.ixranix.dynamic.stickers;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.kids2.R;

/**
 * Sticker module (dyn_stickers): a tap returns that sticker's drawable id under
 * "com.ixranix.accessories.SER_KEY".
 */
public class AccessoriesActivity extends AppCompatActivity {

    private static final int[] STICKERS = {R.drawable.sticker1, R.drawable.sticker2, R.drawable.sticker3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout stickers = new LinearLayout(this);
        for (int sticker : STICKERS) {
            ImageView view = new ImageView(this);
            view.setImageResource(sticker);
            view.setAdjustViewBounds(true);
            view.setPadding(8, 8, 8, 8);
            // Each lambda captures its own loop value, so each view returns its own id.
            view.setOnClickListener(v -> {
                setResult(RESULT_OK, new Intent().putExtra("com.ixranix.accessories.SER_KEY", sticker));
                finish();
            });
            // Width 0 with weight 1 splits the row equally, e.g. three stickers each get a third
            // of it.
            stickers.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        setContentView(stickers);
    }
}
