package com.ixranix.utils;

import android.app.Activity;
import android.content.Context;

import com.ixranix.frames.kids2.R;

public class ThemeUtils {

    // Tema de los diálogos de la aplicación
    public static int getDialogTheme(Context context) {
        // The same style whatever context is passed.
        return R.style.AppTheme_Dialog;
    }

    // La barra de estado toma el color oscuro del tema
    public static void applyTheme(Activity activity) {
        // setStatusBarColor needs API 21 or later.
        activity.getWindow().setStatusBarColor(ColorUtils.getThemeColor(activity, R.attr.colorPrimaryDark));
    }
}
