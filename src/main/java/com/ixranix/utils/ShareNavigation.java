package com.ixranix.utils;

import android.view.View;

// Acciones del estado Share sobre la imagen guardada
public interface ShareNavigation {

    /**
     * Both take the clicked View, as layout onClick handlers do.
     */
    void wallpaper(View v);

    void send(View v);
}
