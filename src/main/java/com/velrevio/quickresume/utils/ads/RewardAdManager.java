/*
 * Static wrapper around one rewarded-video instance that the AdManager constructor creates. Each
 * method dereferences it, so calling any method before an AdManager exists fails. showOrLoadReward
 * shows a loaded ad, or else starts a load.
 */
package com.velrevio.quickresume.utils.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class RewardAdManager {
    static RewardedVideoAd rewardedAd;
    static RewardCallback rewardCallback;

    public static void destroyReward(Context context) {
        rewardedAd.destroy(context);
    }

    public static void showOrLoadReward() {
        if (rewardedAd.isLoaded()) {
            rewardedAd.show();
        } else {
            loadReward(true);
        }
    }

    public static void loadReward(boolean show) {
        rewardedAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
    }

    public static void setRewardCallback(RewardCallback rewardCallback_) {
        rewardCallback = rewardCallback_;
    }

    public interface RewardCallback {

    }
}
