package com.ixranix.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PurchaseChecker {

    // Las imágenes se bloquean mientras la aplicación no esté comprada ("bAppComprada")
    public static boolean shouldLockImages(Context context) {
        // A missing key counts as not bought, so images stay locked.
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bAppComprada", false);
    }
}
