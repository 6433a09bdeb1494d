// Stand-in for the Google Mobile Ads SDK's InterstitialAd: it never has an ad of its own, so a
// load reports onAdFailedToLoad. Only a test, by setting testFill, makes loads succeed. A ready
// ad, shown, reports onAdOpened and, once the main thread runs again, onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    /** Set only by tests: the next loads succeed. */
    public static boolean testFill = false;

    private AdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = testFill;
        if (listener == null)
            return;
        if (loaded)
            listener.onAdLoaded();
        else
            listener.onAdFailedToLoad(3); // ERROR_CODE_NO_FILL
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        listener.onAdOpened();
        new Handler(Looper.getMainLooper()).post(listener::onAdClosed);
    }
}
