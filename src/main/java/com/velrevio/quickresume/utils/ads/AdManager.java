/*
 * Holds one banner view and ad request shared by all instances in static fields, plus one
 * interstitial per instance, and shows either only when the ad-free check fails. The constructor
 * creates the shared rewarded-video instance, request and banner only when they are absent and
 * starts their loads. It then builds and loads this instance's interstitial, reloading it after
 * each close and, on a load failure while online, retrying after two seconds on the activity's UI
 * thread. showBanner moves the shared banner into a container and tracks its state through
 * bannerLoaded. showInterstitial reads the adFree value left by the latest isAdFree call, which
 * showBanner makes.
 */
package com.velrevio.quickresume.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.velrevio.quickresume.callback.ActionCallback;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.utils.LogUtils;
import com.velrevio.quickresume.utils.ScreenUtils;
import com.velrevio.quickresume.utils.SystemUtils;

public  class AdManager
{
    /**
     * Created by the first constructor call or supplied through setBannerView, then moved between
     * containers by showBanner.
     */
    static AdView bannerView = null;
    static String logTag = "com.velrevio.quickresume.utils.b.a";
    /**
     * Starts at 3 and becomes 0 only once the interstitial opens; showInterstitial returns it
     * unchanged, so callers see 3 until the first open.
     */
    int interstitialStatus = 3;
    /**
     * Reset to false on each showInterstitial call and set true only when that call shows the ad.
     */
    public boolean interstitialShown = false;
    /**
     * Run when the interstitial opens, not when it closes.
     */
    public ActionCallback dismissListener;
    /**
     * Built once and reused for every banner load, including the retries.
     */
    static AdRequest adRequest;
    SharedPreferences prefs;

    /**
     * True from a banner onAdLoaded until the next close, load failure, or ad-free showBanner
     * call.
     */
    static public boolean bannerLoaded = false;

    /**
     * Static, so the latest isAdFree result from any instance governs both showBanner and
     * showInterstitial.
     */
    private static boolean adFree = false;

    static BannerAdListener bannerListener;
    InterstitialAd interstitialAd;

    public static void setCloseListener(InterstitialCloseListener closeListener_) {
        closeListener = closeListener_;
    }

    /**
     * Static, so a listener set by setCloseListener is called when any instance's interstitial
     * closes.
     */
    static InterstitialCloseListener closeListener;

    /**
     * con is used to build the ad views; activity is used only to post load retries back to the UI
     * thread, so with a null activity no retry happens.
     */
    public AdManager(final Context con,final Activity activity) {
        // Every screen builds an AdManager in onCreate, before RewardAdManager is first used.
        if (RewardAdManager.rewardedAd == null) RewardAdManager.rewardedAd = MobileAds.getRewardedVideoAdInstance(con.getApplicationContext());

        if (adRequest == null) {
            adRequest = new AdRequest
                    .Builder()
                    .build();
        }
        if (bannerView == null) {
            bannerView = new AdView(con);
            bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

            // Banner height is a fixed fraction of the screen size
            int adHeight = (int) Math.ceil(ScreenUtils.pxToDp(con, ScreenUtils.getScreenHeight(con)) / 8.28);

            // FULL_WIDTH matches the container's width. With the height above, an 828 dp screen
            // gives 828 / 8.28 = 100 dp, and a 640 dp screen gives 77.3, rounded up to 78 dp.
            bannerView.setAdSize(new AdSize(AdSize.FULL_WIDTH, adHeight));
            bannerView.loadAd(adRequest);
        }

        // Always true here because the field belongs to this new instance, so each AdManager
        // creates and loads its own interstitial.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(con);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

            interstitialAd.loadAd(new AdRequest
                    .Builder()
                    .build());
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    if (closeListener != null)
                        closeListener.onDismissed();

                    // Loading again right after a close lets the next showInterstitial find a
                    // ready ad.
                    interstitialAd.loadAd(new AdRequest
                            .Builder()
                            .build());
                }


                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if (dismissListener != null)
                        dismissListener.onAction();

                    interstitialStatus = 0;
                    LogUtils.log(AdManager.this.getClass().getName(),"open");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // Offline failures are not retried here; the next load comes from
                    // showInterstitial finding no loaded ad.
                    if (SystemUtils.isNetworkConnected(con)) {
                        // Retry loading after a short delay
                        Thread thread = new Thread(new Runnable() {

                            public void run() {

                                try {
                                    // Sleeping on a separate thread keeps the UI thread free; the
                                    // load itself is posted back through runOnUiThread.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }


                                try {
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                interstitialAd.loadAd(new AdRequest
                                                        .Builder()
                                                        .build());

                                            }

                                        });

                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        thread.start();
                    }
                }
            });
        }
    }

    /**
     * Adopts adView only when no banner exists yet, so a later call cannot replace the shared
     * banner.
     */
    public static void setBannerView(AdView adView) {
        if (bannerView == null) {
            bannerView = adView;
        }
        if (adRequest == null) {
            adRequest = new AdRequest
                    .Builder()
                    .build();
        }
    }

    public interface InterstitialCloseListener
    {
        void onDismissed();
    }

    public interface BannerAdListener
    {
        void onLoaded();
        void onClosed();
    }


    /**
     * Refreshes the ad-free state first. When ad-free, it only clears container and marks the
     * banner not loaded. Otherwise it attaches the banner, loads it unless a load is pending, and
     * installs a listener that shows container on load and hides it on close or failure.
     */
    public void showBanner(final Context con, ImageView logo,final FrameLayout container, final Activity activity)
    {

        isAdFree(con);

        if (!adFree) {

            // The banner is unattached and container is empty, so it can be added directly.
            if (bannerView.getParent() == null && container.getChildCount() == 0){

                container.addView(bannerView);

            }else{
                // A view can have only one parent, so the shared banner is detached, and its old
                // parent emptied, before being added to container. A banner without a parent has
                // nothing to detach.
                ViewGroup viewGroup = (ViewGroup) bannerView.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(bannerView);
                    viewGroup.removeAllViews();
                }
                container.addView(bannerView);
            }
            // Skips starting a second load while one is pending; the empty branch does nothing.
            if (bannerView.isLoading()){

            }else {
                bannerView.loadAd(adRequest);
            }
            // Replaces the listener from any earlier call, so callbacks now act on this container
            // and activity.
            bannerView.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    bannerLoaded = false;
                    if (bannerListener != null)
                        bannerListener.onClosed();
                    container.setVisibility(View.GONE);
                    // After a close the banner is hidden and reloaded at once; onAdLoaded makes
                    // the container visible again.
                    bannerView.loadAd(adRequest);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    bannerLoaded = false;
                    if (bannerListener != null)
                        bannerListener.onClosed();

                    // The container stays hidden until a retried load succeeds.
                    container.setVisibility(View.GONE);

                    // Retry loading after a short delay
                    Thread thread = new Thread(new Runnable() {

                        public void run() {

                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }


                            try {
                                // runOnUiThread needs the activity; with null the retry is
                                // dropped.
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            bannerView.loadAd(adRequest);

                                        }

                                    });

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    thread.start();



                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    LogUtils.log(logTag,"Opened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (bannerListener != null)
                        bannerListener.onLoaded();
                    bannerLoaded = true;
                    container.setVisibility(View.VISIBLE);
                    LogUtils.log(logTag,"Loaded");
                }
            });
        } else {
            bannerLoaded = false;
            container.removeAllViews();
        }
    }

    /**
     * Returns true when the flag from Constants.getADFlag is set or the stored Reward_Time is
     * later than now. For example, a Reward_Time one hour ahead gives true until that hour passes.
     * It also stores the result in the static adFree.
     */
    public boolean isAdFree(Context con) {
        prefs = con.getSharedPreferences(con.getPackageName(), 0);
        adFree = Constants.getADFlag("com.velrevio.quickresume.ads", con);
        if (adFree) {
            adFree = true;
        } else {
            adFree = false;
            // Reward_Time is an epoch-millisecond deadline; the default 0 is never after the
            // current time, so a missing value means not ad-free.
            if (prefs.getLong("Reward_Time", 0) > System.currentTimeMillis())
                adFree = true;
            else
                adFree = false;
        }
        return  adFree;
    }

    /**
     * Does not re-check ad-free state; it relies on the last isAdFree call.
     */
    public int showInterstitial(Context con)
    {
        interstitialShown = false;
        if (!adFree)
        {
            if(interstitialAd.isLoaded()) {
                interstitialAd.show();
                interstitialShown = true;
                // Records in Constants that an interstitial was shown.
                Constants.InterstitialAdFlag=true;
            }else {
                // The request only prepares a later call; this call shows nothing.
                interstitialAd.loadAd(new AdRequest
                        .Builder()
                        .build());
                LogUtils.log(logTag,"The interstitial wasn't loaded yet.");
            }
        }

        return interstitialStatus;
    }
}
