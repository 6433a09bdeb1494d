package com.ixranix.utils;

import android.content.Context;
import android.util.TypedValue;

public class ColorUtils {

    // Color de un atributo del tema actual
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // Resolving references (true) makes data the final colour, not a reference id.
        return value.data;
    }
}
