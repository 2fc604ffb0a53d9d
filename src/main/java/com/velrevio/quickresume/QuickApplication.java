/*
 * Prepares the app at process start: it copies the bundled SQLite database into the app's
 * databases folder when it is missing, counts app opens in shared preferences, starts the ads SDK
 * and the app-open ad manager, sets up billing for three in-app products, and applies the
 * interface language. onCreate runs these steps in order, and the language step depends on
 * initPreferences having already assigned prefs and prefsEditor. The static dbReady flag reports
 * whether the database file can be used, and it may turn true only after onCreate has returned.
 * The static startedActivities counter tracks visible activities so the interstitial flag is
 * cleared each time the app comes to the foreground. After a purchase check, any product not yet
 * flagged as owned also starts a subscription query.
 */
package com.velrevio.quickresume;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.utils.AssetCopier;
import com.velrevio.quickresume.utils.LogUtils;
import com.velrevio.quickresume.utils.ResumeDatabase;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.utils.billing.BillingManager;
import com.velrevio.quickresume.views.AppOpenManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuickApplication extends Application {
    int language;
    /**
     * Stays false (the field default) until the database file is found at startup or the
     * asynchronous copy succeeds. An error in the copy also leaves it false, so callers cannot
     * tell "still copying" from "failed".
     */
    public static boolean dbReady;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String fontPath = "fonts/test.ttf";
    String dbFileName = "QuickResume.sqlite";
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped, so it counts activities
     * between onStart and onStop across the whole process.
     */
    public static int startedActivities = 0;
    private AppOpenManager appOpenManager;
    private BillingManager billingManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because both branches below read prefs and prefsEditor, which are
        // assigned inside initPreferences.
        initPreferences();
        initAds();
        initBilling();
        // The key is absent on the first launch, so the default of true picks the locale-based
        // setup. setInitialLanguage then stores false, and later launches reuse the saved
        // "Language" index.
        if (prefs.getBoolean("IsFirst", true)) {
            setInitialLanguage();
        } else {
            language = prefs.getInt("Language", 0);
            SystemUtils.setLanguage(QuickApplication.this.getBaseContext(), language);
            prefsEditor.commit();
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Pre-increment: only the change from 0 to 1 matches, which is the first activity
                // starting at launch or after the app was fully in the background.
                if (++startedActivities == 1) {
                    Constants.InterstitialAdFlag = false;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Balances the increment above. Once every activity is stopped the count is back
                // at 0, so the next start clears the flag again.
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

    }

    private void initPreferences() {
        // Runs before the preferences are read. The copy is asynchronous, so the database may
        // still be missing when onCreate finishes.
        copyDatabase();
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Opens are counted unless the user has rated (isRate true) and the stored appVersion
        // equals the current version code, with 6 used when no version is stored. Example: isRate
        // true, no stored version and a version code of 7 gives 6 != 7, so this launch is still
        // counted.
        if (!prefs.getBoolean("isRate", false) || prefs.getInt("appVersion", 6) != SystemUtils.getVersionCode(getApplicationContext())) {
            // openTime is recorded only on the first counted open, while openNum is still 0.
            if (prefs.getInt("openNum", 0) == 0) {
                prefsEditor.putLong("openTime", System.currentTimeMillis());
            }

            prefsEditor.putInt("openNum", prefs.getInt("openNum", 0) + 1);
            prefsEditor.commit();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by everything that follows.
        MultiDex.install(this);
    }

    private void setInitialLanguage() {
        // The locale's string form is compared against nine cases, giving index 0–8. Each case
        // reads the saved "Language" with its own default, and on a first run that default is
        // used. If no case matches, language keeps its current value, which is 0 unless assigned
        // earlier. Example: "fr_FR" equals Locale.FRANCE and gives 1. "pt" matches only the bare
        // language string, so "pt_BR" falls through.
        Locale locale = SystemUtils.getSystemLocale();

        if (locale.toString().equals(Locale.ENGLISH.toString()))

        {
            language = prefs.getInt("Language", 0);
        } else if (locale.toString().equals(Locale.FRANCE.toString()))

        {
            language = prefs.getInt("Language", 1);
        } else if (locale.toString().equals(Locale.GERMANY.toString()))

        {
            language = prefs.getInt("Language", 2);
        } else if (locale.toString().equals(Locale.ITALY.toString()))

        {
            language = prefs.getInt("Language", 3);
        } else if (locale.toString().equals(Locale.JAPAN.toString()))

        {
            language = prefs.getInt("Language", 4);
        } else if (locale.toString().equals(new Locale("pt").toString()))

        {
            language = prefs.getInt("Language", 5);
        } else if (locale.toString().equals(new Locale("ru").toString()))

        {
            language = prefs.getInt("Language", 6);
        } else if (locale.toString().equals(Locale.SIMPLIFIED_CHINESE.toString()) || locale.toString().indexOf("zh") != -1)

        {
            language = prefs.getInt("Language", 7);
        } else if (locale.toString().equals(new Locale("es").toString()))

        {
            language = prefs.getInt("Language", 8);
        }

        // Setting IsFirst to false routes every later launch to the saved-language branch in
        // onCreate.
        prefsEditor.putInt("Language", language);
        prefsEditor.putBoolean("IsFirst", false);
        prefsEditor.commit();
        SystemUtils.setLanguage(QuickApplication.this.getBaseContext(), language);

    }

    private void copyDatabase() {
        File databaseDir = new File("/data/data/com.velrevio.quickresume/databases");
        File dbFile = new File("/data/data/com.velrevio.quickresume/databases/QuickResume.sqlite");

        // The copy happens only when the file is absent. An existing file is treated as ready
        // without being compared to the asset.
        if (!dbFile.exists()) {
            if (!databaseDir.exists()) {
                databaseDir.mkdir();
            }

            //read and write sqlite File from Asset
            AssetCopier assetCopier = AssetCopier.getInstance(this);
            // The copy runs asynchronously, and its outcome reaches dbReady only through the
            // listener set below.
            assetCopier.copyAssetAsync(dbFileName, dbFile.getPath());
            assetCopier.setListener(new AssetCopier.ResultListener() {
                @Override
                public void onSuccess() {
                    // The singleton may already exist without a database: open the copied file.
                    ResumeDatabase.getInstance(QuickApplication.this).reloadDatabase();
                    dbReady = true;
                    LogUtils.log(getClass().getName(), "SUCCESS");
                }

                @Override
                public void onError(String err) {
                    // On failure the file may still be missing, so the next launch attempts the
                    // copy again.
                    dbReady = false;
                    LogUtils.log(getClass().getName(), "failed" + err);
                }
            });



        } else {
            dbReady = true;
        }
    }

    private void initAds() {
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(QuickApplication.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        //Open APP AD
        appOpenManager = new AppOpenManager(QuickApplication.this);
    }

    private void initBilling() {
        // These three product ids are queried with the "inapp" type. checkPurchases reads the flag
        // for each of the same ids.
        ArrayList<String> ids = new ArrayList<String>();
        ids.add("com.velrevio.quickresume.ads");
        ids.add("com.velrevio.quickresume.style");
        ids.add("com.velrevio.quickresume.export");

        billingManager = new BillingManager(this, ids, new BillingManager.BillingQueryListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<? extends SkuDetails> skuDetailsList) {

            }

            @Override
            public void onPurchasesResult(List<? extends Purchase> purchases) {
                // Both the purchase list and the end of the purchase check lead to the same flag
                // check.
                checkPurchases();
            }

            @Override
            public void onPurchaseUpdated(Purchase purchase) {

            }

            @Override
            public void onPurchaseCheckDone(boolean flag) {
                checkPurchases();
            }
        }, "inapp");
    }

    /**
     * Reads the stored flag for each of the three products. If any is false, a subscription
     * manager is created and the billingManager field then refers to it. Example: ads true, style
     * false, export true gives one false flag, so subscriptions are queried. With all three true,
     * nothing happens.
     */
    private void checkPurchases() {
        Boolean RemoveAds = Constants.getSKUFlag("com.velrevio.quickresume.ads", QuickApplication.this);
        Boolean ProKey = Constants.getSKUFlag("com.velrevio.quickresume.style", QuickApplication.this);
        Boolean Export = Constants.getSKUFlag("com.velrevio.quickresume.export", QuickApplication.this);
        if (!RemoveAds || !ProKey || !Export){
            initSubscriptions();
        }
    }

    private void initSubscriptions() {
        ArrayList<String> ids = new ArrayList<String>();
        // A single subscription id is queried with the "subs" type. Its listener ignores every
        // result.
        ids.add("subscription.com.links.resume.6month");

        billingManager = new BillingManager(this, ids, new BillingManager.BillingQueryListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<? extends SkuDetails> skuDetailsList) {

            }

            @Override
            public void onPurchasesResult(List<? extends Purchase> purchases) {

            }

            @Override
            public void onPurchaseUpdated(Purchase purchase) {

            }

            @Override
            public void onPurchaseCheckDone(boolean flag) {

            }
        }, "subs");
    }

}
