package com.ixranix.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Orientation of the screen and the slide animations between button groups.
 */
public class OrientationUtils {

    // Dirección del desplazamiento: el grupo saliente se mueve (dx, dy) veces su tamaño
    public enum Transition {
        /**
         * LeftRight: the outgoing group moves one width right while the incoming one arrives from
         * the left.
         */
        LeftRight(1, 0),
        RightLeft(-1, 0),
        UpDown(0, 1),
        DownUp(0, -1);

        private final int dx;
        private final int dy;

        Transition(int dx, int dy) {
            this.dx = dx;
            this.dy = dy;
        }
    }

    // 0 vertical, 1 horizontal
    public static int getOrientation(Context context) {
        // Anything other than landscape, including undefined, counts as vertical.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
    }

    // Rotación de la pantalla en grados
    public static int getRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // ROTATION_0 and any unknown value give 0.
                return 0;
        }
    }

    // Desplaza "from" hacia fuera y "to" hacia dentro; "from" queda INVISIBLE y "to" VISIBLE
    public static void animateTransition(Context context, View from, View to, Transition transition) {
        // The platform's short animation time, in milliseconds.
        long duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Relative to self, a dx or dy of 1 is one full width or height of the view.
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, transition.dx,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, transition.dy);
        out.setDuration(duration);
        // The incoming view starts one size away on the opposite side; e.g. LeftRight starts it
        // one width left and slides to 0.
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -transition.dx, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -transition.dy, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(duration);

        // Visibility is set first; the animation still draws "from" leaving, and afterwards it
        // stays hidden.
        from.setVisibility(View.INVISIBLE);
        from.startAnimation(out);
        to.setVisibility(View.VISIBLE);
        to.startAnimation(in);
    }
}
