// Stand-in for the Google Mobile Ads SDK's RewardedAdCallback: told when the reward is earned.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

    public abstract void onUserEarnedReward();
}
