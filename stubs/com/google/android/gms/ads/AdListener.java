// Stand-in for the Google Mobile Ads SDK's AdListener (ads are not rebuilt here): the callbacks
// that the ad stand-ins report.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
