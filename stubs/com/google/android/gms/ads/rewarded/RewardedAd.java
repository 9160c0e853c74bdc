// Stand-in for Google Mobile Ads' RewardedAd (not served here). No ad network is reached: a load
// reports failed-to-load and a show reports failed-to-show, so no reward is ever granted. The
// callback handed to show() is kept, so that only a test's own call can deliver a reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    /** AdRequest.ERROR_CODE_NO_FILL */
    public static final int NO_FILL = 3;
    public RewardedAdCallback callback;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback loadCallback) {
        // Fails at once, on the caller's thread. The SDK loads asynchronously.
        loadCallback.onRewardedAdFailedToLoad(NO_FILL);
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        this.callback = callback;
        callback.onRewardedAdFailedToShow(NO_FILL);
    }
}
