// Small working replacement for the colour picker library's dialog builder (not served by any
// registry): a list of `density` colours around the colour wheel; OK hands the chosen one to the
// positive listener.
package com.flask.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;

public class ColorPickerDialogBuilder {

    private final AlertDialog.Builder builder;
    private int density = 10;
    private int selected = 0;
    private Integer[] colors;
    private ColorPickerClickListener positiveListener;
    private String positiveText;

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    // Only the flower wheel exists here; its colours are spread evenly over the hues
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(String text, ColorPickerClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog build() {
        colors = new Integer[density];
        CharSequence[] items = new CharSequence[density];
        for (int i = 0; i < density; i++) {
            // Hues are spread evenly as a list of choices, not drawn as a wheel view as in the
            // library; density 10 gives hues 0, 36, 72 up to 324 degrees.
            colors[i] = Color.HSVToColor(new float[]{360f * i / density, 1f, 1f});
            SpannableString item = new SpannableString("\u2588\u2588\u2588 " + String.format("#%06X", colors[i] & 0xFFFFFF));
            item.setSpan(new ForegroundColorSpan(colors[i]), 0, 3, 0);
            items[i] = item;
        }
        builder.setSingleChoiceItems(items, selected, (dialog, which) -> selected = which);
        if (positiveListener != null)
            builder.setPositiveButton(positiveText, (dialog, which) -> positiveListener.onClick(dialog, colors[selected], colors));
        return builder.create();
    }
}
