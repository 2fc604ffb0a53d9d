package com.velrevio.quickresume.views;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.velrevio.quickresume.QuickApplication;
import com.velrevio.quickresume.callback.ActionCallback;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.utils.LogUtils;

import java.util.Date;

/** Prefetches App Open Ads. */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

  private static final String logTag = AppOpenManager.class.getName();

  private AppOpenAd appOpenAd = null;
  private AppOpenAd.AppOpenAdLoadCallback loadCallback;
  private final QuickApplication application;
  private Activity currentActivity;
  private Long minShowInterval;
  private Integer failedAttempts;
  private Long lastShowTime;
  private long loadTime = 0;
  private Boolean showOnResume;
  private static boolean isShowingAd = false;
  public static ActionCallback adDismissListener;

/**
 * An ad counts as available only when one is held and it was loaded less than 4 hours ago.
 */
public boolean isAdAvailable() {
    return appOpenAd != null && isWithinHours(4);
  }
  /**
   * Activity callbacks track currentActivity. The process-level observer fires onStart when the
   * whole app returns to the foreground. The default gap between shows is 3 * 60 * 1000 = 180000
   * ms.
   */
  public AppOpenManager(QuickApplication myApplication) {

    this.failedAttempts = 0;
    this.lastShowTime = Long.valueOf(0);
    this.minShowInterval = Long.valueOf(3 * 60 * 1000);    //  default setting
    this.showOnResume = true;
    this.application = myApplication;
    this.application.registerActivityLifecycleCallbacks(this);
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

  /** LifecycleObserver methods */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    // Each return to the foreground resets the counter. That allows up to 5 immediate reload
    // retries after a failed load (6 attempts in all).
    failedAttempts = 0;
    // Ad-free while a watched video's 48 h run, as for banners and interstitials; bought below.
    boolean adFree = application.getSharedPreferences(application.getPackageName(), 0).getLong("Reward_Time", 0) > System.currentTimeMillis();
    if (!adFree && !Constants.getADFlag("com.velrevio.quickresume.ads",application)) {
      boolean doShow = false;
      // lastShowTime 0 means never shown. An ad shown at t is skipped at t + 120000 because 2 min
      // is less than the 3-min window.
      long elapsed = System.currentTimeMillis() - lastShowTime;
      if (lastShowTime == 0 || (lastShowTime != 0 && elapsed >= minShowInterval)) {
        doShow = true;
      }
      if (doShow)
        showAdIfAvailable();
      LogUtils.log(logTag,"onStart"+doShow+"||||"+lastShowTime+"|||"+elapsed+"|||"+minShowInterval+"|||"+adFree);
    }
  }


  /** Creates and returns ad request. */
  private AdRequest buildAdRequest() {
    return new AdRequest.Builder().build();
  }

  /** Utility method to check if ad was loaded less than n hours ago. */
  private boolean isWithinHours(long numHours) {
    // While loadTime is 0, the difference is the whole epoch time, so this is false before the
    // first load.
    long dateDifference = (new Date()).getTime() - this.loadTime;
    long numMilliSecondsPerHour = 3600000;
    return (dateDifference < (numMilliSecondsPerHour * numHours));
  }

  /** ActivityLifecycleCallback methods. */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    currentActivity = activity;
  }

  @Override
  public void onActivityStarted(Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityResumed(Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Destroying the current activity drops it and the held ad, so the next show needs a fresh
    // load. Another activity destroyed in the background changes neither.
    if (activity == currentActivity) {
      currentActivity = null;
      appOpenAd = null;
    }
  }

  /** Public method to show the ad. */
  public void showAdIfAvailable() {
    // Only show ad if there is not already an app open ad currently showing
    // and an ad is available.
    if (!isShowingAd && isAdAvailable()) {
      LogUtils.log(logTag,"Will show ad.");
      FullScreenContentCallback fullScreenContentCallback =new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
          // Set the reference to null so isAdAvailable() returns false.
          appOpenAd = null;
          isShowingAd = false;
          Constants.isShowingOpenAd=false;
          loadAd();
          LogUtils.log(logTag,"onAdDismissedFullScreenContent");
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
        }

        @Override
        public void onAdShowedFullScreenContent() {
          // Set only once the ad actually appears. lastShowTime here starts the gap window checked
          // in onStart and onAppOpenAdLoaded.
          isShowingAd = true;
          Constants.isShowingOpenAd=true;
          lastShowTime = System.currentTimeMillis();
          LogUtils.log(logTag,"显示广告");
        }

      };
      try {
        // Never shown over these screens. The held ad is kept for a later attempt.
        if (currentActivity.getLocalClassName().contains("FingerprintActivity")|| currentActivity.getLocalClassName().contains("PasswordActivity")) {
          return;
        }
        // When welcomeAdFlag is false, this call only sets it, so the following call shows.
        if (Constants.welcomeAdFlag) {
          appOpenAd.show(currentActivity, fullScreenContentCallback);
        } else {
          Constants.welcomeAdFlag = true;
        }
      } catch (Exception e) {
        LogUtils.log(logTag,"Can not show ad."+e);
      }
    }else {

      LogUtils.log(logTag,"Can not show ad."+"||||||"+"isShowingAd|||" + isShowingAd+"||||"+"isAdAvailable()="+isAdAvailable());
      // loadAd returns early if a fresh ad is already held.
      loadAd();
    }
  }

  /** Public method that request ad if no ad loaded. */
  public void loadAd() {
    // Do not load ad if there is an unused ad.
    if (isAdAvailable()) {
      return;
    }
    LogUtils.log(logTag,"执行请求");
    loadCallback =
            new AppOpenAd.AppOpenAdLoadCallback() {
              /**
               * Called when an app open ad has loaded.
               *
               * @param ad the loaded app open ad.
               */
              @Override
              public void onAppOpenAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                loadTime = (new Date()).getTime();
                LogUtils.log(logTag,"执行请求成功");
                long elapsed = System.currentTimeMillis() - lastShowTime;
                boolean doShow = false;
                // A newly loaded ad is shown right away if the gap window has passed, without
                // waiting for the next onStart.
                if (lastShowTime == 0 || (lastShowTime != 0 && elapsed >= minShowInterval))
                  doShow = true;
                if (doShow)
                showAdIfAvailable();
              }

              /**
               * Called when an app open ad has failed to load.
               *
               * @param loadAdError the error.
               */
              @Override
              public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                LogUtils.log(logTag,loadAdError.toString());
                failedAttempts++;
                if (failedAttempts < 6) {
                  loadAd();
                }
              }
            };
    AdRequest request = buildAdRequest();
    AppOpenAd.load(
            application, "YOUR_APP_OPEN_AD_UNIT_ID", request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
  }

}
