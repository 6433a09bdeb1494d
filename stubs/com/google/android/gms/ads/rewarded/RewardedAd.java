// Stand-in for the Google Mobile Ads SDK's RewardedAd: it never has an ad of its own. Only a
// test, by setting testFill, makes loads succeed; a ready ad, shown, grants its reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

public class RewardedAd {

    /** Set only by tests: the next loads succeed. */
    public static boolean testFill = false;

    private boolean loaded = false;

    public RewardedAd(Context context) {
    }

    public void loadAd() {
        loaded = testFill;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded)
            return;
        loaded = false;
        callback.onUserEarnedReward();
    }
}
