// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x), which is not rebuilt here:
// only what the app calls. Loads always succeed, reported on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Showing it calls onRewardedAdOpened, onUserEarnedReward, then onRewardedAdClosed; an ad is
 * shown once (isLoaded is false after show), as in the SDK.
 */
public final class RewardedAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback loadCallback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (loadCallback != null) loadCallback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!loaded) return;
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdOpened();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onUserEarnedReward(new RewardItem() {
                });
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdClosed();
            }
        });
    }
}
