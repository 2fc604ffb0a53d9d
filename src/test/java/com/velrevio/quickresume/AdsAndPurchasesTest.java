/*
 * Drives the app's screens under Robolectric to check when banners, interstitials and the app-open
 * ad appear, and what rewarded videos and saved purchases unlock. Steps tap views by id, follow
 * started activities with startNext, and call idle so scheduled work can finish before the
 * asserts. Purchases are saved through the app's own BillingManager, so Constants.getSKUFlag sees
 * a key built from the stored token on this device. Reward_Time in prefs() holds the ad-free
 * expiry. Tests that check the app-open ad first start the process lifecycle, and
 * freshProcessLifecycle resets its static owner after every test.
 */
package com.velrevio.quickresume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.utils.billing.BillingManager;
import com.velrevio.quickresume.views.activity.main.MainActivity;
import com.velrevio.quickresume.views.activity.setting.PrivacyActivity;
import com.velrevio.quickresume.views.activity.setting.SettingActivity;
import com.velrevio.quickresume.views.activity.setting.SubscribeActivity;
import com.velrevio.quickresume.views.activity.setting.UpgradeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Jobs 6 and 32-34: interstitial, rewarded videos, banners, app-open ad, upgrade and subscribe screens. */
public class AdsAndPurchasesTest extends AppTestCase
{
    /**
     * Product ids. Constants.getSKUFlag reads the preference keys id + "Token" and id + "Adkey",
     * so buy and the key overwrite below work on these names.
     */
    static final String ADS = "com.velrevio.quickresume.ads";
    static final String STYLE = "com.velrevio.quickresume.style";
    /**
     * 48 hours in milliseconds (172,800,000), the unit of the Reward_Time expiry compared with
     * System.currentTimeMillis.
     */
    static final long H48 = 48 * 3600 * 1000L;

    /** Job 6. */
    @Test
    public void everyThirdTapOnTheMainScreenShowsAnInterstitialThenTheUpgradePrompt() throws Exception {
        MainActivity main = openMainScreen();
        click(main, R.id.setting_iv);
        assertNotNull(shadowOf(main).getNextStartedActivity());
        click(main, R.id.setting_iv);
        assertNotNull(shadowOf(main).getNextStartedActivity());
        click(main, R.id.setting_iv);
        // getNextStartedActivity also removes the intent it returns, so each check sees only the
        // tap just made. Taps one and two each open a screen, and the third opens nothing.
        assertNull("the third tap shows the interstitial instead", shadowOf(main).getNextStartedActivity());
        idle(100);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The upgrade prompt is up once idle has let the interstitial finish.
        assertEquals(main.getString(R.string.Timetoupgrade), text(prompt, R.id.title_tv));
        // One interstitial per visit: the next taps go straight through.
        for (int i = 0; i < 3; i++) {
            click(main, R.id.setting_iv);
            assertNotNull(shadowOf(main).getNextStartedActivity());
        }
        prompt.findViewById(R.id.confirm_tv).performClick();
        // Reached from the prompt, the subscribe screen offers the free-video button; from
        // settings, in subscribeScreenWithTheStoreAbsent, the same button is GONE.
        SubscribeActivity offer = startNext(main, SubscribeActivity.class);
        assertEquals(View.VISIBLE, offer.findViewById(R.id.cv_activity_subscribe_watch).getVisibility());
        assertEquals(main.getString(R.string.Remove48HourAdsforfree), text(offer, R.id.tv_activity_subscribe_adtips));
    }

    /** Job 32 from settings: +2 styles, +5 exports, 48 h without ads (twice: 96 h), shown and expiring. */
    @Test
    public void videosWatchedInSettingsAddCreditsAndAdFreeTimeThatExpires() throws Exception {
        MainActivity main = openMainScreen();
        click(main, R.id.setting_iv);
        SettingActivity settings = startNext(main, SettingActivity.class);
        idle(100);
        // A fresh install starts with 0 style credits and 10 exports.
        assertEquals("0", text(settings, R.id.stylenum_tv));
        assertEquals("10", text(settings, R.id.exportnum_tv));
        assertEquals(settings.getString(R.string.Taptoremoveadsforfree), text(settings, R.id.tv_set_freetime));
        FrameLayout ads = settings.findViewById(R.id.ad_flayout);
        assertTrue(ads.getChildAt(0) instanceof AdView);

        // One style video adds 2 credits (0 to 2), and one export video adds 5 exports (10 to 15).
        watchFromSettings(settings, R.id.remaing_llayout, R.string.add10);
        assertEquals(settings.getString(R.string.havegetlog), text(ShadowDialog.getLatestDialog(), R.id.dialogessage_tv));
        assertEquals("2", text(settings, R.id.stylenum_tv));
        watchFromSettings(settings, R.id.export_llayout, R.string.Get5exprotchancesforfree);
        assertEquals("15", text(settings, R.id.exportnum_tv));

        long before = System.currentTimeMillis();
        watchFromSettings(settings, R.id.removead_llayout, R.string.Remove48HourAdsforfree);
        long until = prefs().getLong("Reward_Time", 0);
        // The expiry is set to now plus 48 h at the moment of the reward. It must therefore fall
        // between the time before the tap plus H48 and the current time plus H48.
        assertTrue(until >= before + H48 && until <= System.currentTimeMillis() + H48);
        assertTrue(text(settings, R.id.tv_set_freetime).startsWith("No ads until "));
        assertEquals("no banner while ad-free", 0, ads.getChildCount());
        watchFromSettings(settings, R.id.removead_llayout, R.string.Remove48HourAdsforfree);
        // Exactly until + H48: a second video adds to the stored expiry instead of restarting from
        // now, giving about 96 h.
        assertEquals("a second video extends the running time", until + H48, prefs().getLong("Reward_Time", 0));

        // 96 h and a minute later (the stored expiry moved back by that much):
        prefs().edit().putLong("Reward_Time", prefs().getLong("Reward_Time", 0) - 2 * H48 - 60000).commit();
        // The stored expiry is now until + H48 - 2*H48 - 60000 = until - H48 - 60000. Since until
        // is about now + H48, that is about one minute in the past. Pausing and resuming makes
        // settings check it again.
        controllerOf(settings).pause().resume();
        idle(100);
        // An expired time is reset to 0, not just ignored; the -1 default would only show if the
        // key had been removed.
        assertEquals(0, prefs().getLong("Reward_Time", -1));
        assertEquals(settings.getString(R.string.Taptoremoveadsforfree), text(settings, R.id.tv_set_freetime));
        assertTrue("the banner is back", ads.getChildAt(0) instanceof AdView);
    }

    /** Job 32 from the subscribe screen, and job 33's ad-free gate: no banner, interstitial or app-open ad. */
    @Test
    public void aVideoOnTheSubscribeScreenStopsEveryAdFor48Hours() throws Exception {
        startProcessLifecycle();
        MainActivity main = openMainScreen();
        for (int i = 0; i < 3; i++) click(main, R.id.editfile_tv);
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_tv).performClick();
        SubscribeActivity offer = startNext(main, SubscribeActivity.class);
        idle(100);
        click(offer, R.id.cv_activity_subscribe_watch);
        idle(100);
        Dialog note = ShadowDialog.getLatestDialog();
        assertEquals(offer.getString(R.string.get48), text(note, R.id.dialogessage_tv));
        // Allows up to a minute of slack between the reward and this check.
        assertTrue(prefs().getLong("Reward_Time", 0) > System.currentTimeMillis() + H48 - 60000);
        note.findViewById(R.id.dialogok_tv).performClick();
        // Unlike the failed-restore note in subscribeScreenWithTheStoreAbsent, OK on the reward
        // note closes the offer screen.
        assertTrue("OK closes the offer", offer.isFinishing());

        back(offer, main);
        assertEquals(0, ((FrameLayout) main.findViewById(R.id.ad_flayout)).getChildCount());
        leaveApp(main);
        returnToApp(main);
        // lastShowTime stays 0 while the app-open ad has never shown; here the reward blocks it.
        assertEquals("no app-open ad", 0L, getField(getField(app(), "appOpenManager"), "lastShowTime"));
        for (int i = 0; i < 3; i++) click(main, R.id.editfile_tv);
        idle(100);
        // getLatestDialog returns whichever dialog opened last. It must not be showing, so no new
        // upgrade prompt opened on the third tap.
        assertFalse("no interstitial, so no upgrade prompt", ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 33: the one banner on each screen; the app-open ad on return, at most every 3 minutes. */
    @Test
    public void bannersOnTheScreensAndTheAppOpenAdOnReturnToTheForeground() throws Exception {
        startProcessLifecycle();
        MainActivity main = openMainScreen();
        FrameLayout mainAds = main.findViewById(R.id.ad_flayout);
        View banner = mainAds.getChildAt(0);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, mainAds.getVisibility());
        Object appOpen = getField(app(), "appOpenManager");
        // The first foregrounding, at launch, shows no app-open ad.
        assertEquals("not over the splash", 0L, getField(appOpen, "lastShowTime"));

        leaveApp(main);
        returnToApp(main);
        long shown = (Long) getField(appOpen, "lastShowTime");
        assertTrue("the app-open ad showed", shown > 0);
        assertFalse(Constants.isShowingOpenAd);
        leaveApp(main);
        returnToApp(main);
        // The test runs within seconds, so the second return falls inside the 3-minute gap and
        // lastShowTime does not move.
        assertEquals("not again within 3 minutes", shown, getField(appOpen, "lastShowTime"));

        click(main, R.id.setting_iv);
        SettingActivity settings = startNext(main, SettingActivity.class);
        idle(100);
        // The same AdView instance, not a new one: the one banner object appears on the screen in
        // front.
        assertSame(banner, ((FrameLayout) settings.findViewById(R.id.ad_flayout)).getChildAt(0));
        screenshot(settings, "settings-banner");
    }

    /** Job 33's bought gate: with Remove Ads saved, no banner, interstitial or app-open ad. */
    @Test
    public void noAdsOnceRemoveAdsIsBought() throws Exception {
        buy(ADS, "token-ads");
        startProcessLifecycle();
        MainActivity main = openMainScreen();
        // With the ads product saved before the main screen opens, no banner is added at all.
        assertEquals(0, ((FrameLayout) main.findViewById(R.id.ad_flayout)).getChildCount());
        for (int i = 0; i < 3; i++) {
            click(main, R.id.setting_iv);
            // With the ads product saved, even the third tap starts a screen.
            assertNotNull("no interstitial", shadowOf(main).getNextStartedActivity());
        }
        leaveApp(main);
        returnToApp(main);
        assertEquals("no app-open ad", 0L, getField(getField(app(), "appOpenManager"), "lastShowTime"));
    }

    /** Job 34, upgrade screen: reached once a product is saved; store absent: no prices, buy fails, restore keeps it. */
    @Test
    public void upgradeScreenWithTheStoreAbsent() throws Exception {
        MainActivity main = openMainScreen();
        buy(STYLE, "token-style");
        click(main, R.id.setting_iv);
        SettingActivity settings = startNext(main, SettingActivity.class);
        idle(100);
        // The style purchase hides the style credit row but keeps the export row, so the two rows
        // are gated separately.
        assertEquals("style credits are not needed", View.GONE, settings.findViewById(R.id.remaing_llayout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.export_llayout).getVisibility());

        click(settings, R.id.update_llayout);
        UpgradeActivity upgrade = startNext(settings, UpgradeActivity.class);
        idle(100);
        // With no store connection no price arrives, and the field keeps its plain label.
        assertEquals("Buy", text(upgrade, R.id.sixstyleprice_tv));
        screenshot(upgrade, "upgrade");
        click(upgrade, R.id.removead_llayout);
        idle(100);
        assertEquals(upgrade.getString(R.string.CannotconnecttointernetpleasechecksettingsforcellulardataorWiFi),
                ShadowToast.getTextOfLatestToast());
        click(upgrade, R.id.restorepurchase_cv);
        idle(100);
        // Restore finds nothing, so it leaves the saved style key as it was and adds no ads key.
        assertTrue("restore keeps the saved purchase", Constants.getSKUFlag(STYLE, app()));
        assertFalse(Constants.getSKUFlag(ADS, app()));

        // Any key other than the double MD5 of package name, serial, device and token fails
        // getSKUFlag. back resumes settings, which rereads the flag and shows the style credit row
        // again.
        prefs().edit().putString(STYLE + "Adkey", "0123456789abcdef0123456789abcdef").commit();
        back(upgrade, settings);
        assertEquals("a changed key does not count", View.VISIBLE, settings.findViewById(R.id.remaing_llayout).getVisibility());
    }

    /** Job 34, subscribe screen: buy fails and restore finds nothing with the store absent; terms page. */
    @Test
    public void subscribeScreenWithTheStoreAbsent() throws Exception {
        MainActivity main = openMainScreen();
        click(main, R.id.setting_iv);
        SettingActivity settings = startNext(main, SettingActivity.class);
        click(settings, R.id.llayout_fragment_settings_subscribe);
        SubscribeActivity subscribe = startNext(settings, SubscribeActivity.class);
        idle(100);
        // Opened from settings rather than from the upgrade prompt, the screen shows no free-video
        // button.
        assertEquals(View.GONE, subscribe.findViewById(R.id.cv_activity_subscribe_watch).getVisibility());
        screenshot(subscribe, "subscribe");
        click(subscribe, R.id.cv_activity_subscribe_sub);
        idle(100);
        assertEquals(subscribe.getString(R.string.CannotconnecttointernetpleasechecksettingsforcellulardataorWiFi),
                ShadowToast.getTextOfLatestToast());
        click(subscribe, R.id.tv_activity_subscribe_restore);
        idle(100);
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        assertEquals(subscribe.getString(R.string.Restorefailed), text(note, R.id.dialogtitle_tv));
        note.findViewById(R.id.dialogok_tv).performClick();
        // Unlike the reward note at 868, closing the failed-restore note leaves the screen open.
        assertFalse("the page stays open", subscribe.isFinishing());

        click(subscribe, R.id.tv_activity_subscribe_privacy);
        PrivacyActivity privacy = startNext(subscribe, PrivacyActivity.class);
        assertEquals("Purchase a semi-annual subscription to all features for USD $1.99.",
                text(privacy, R.id.tv_activity_pricacy_1));
        screenshot(privacy, "privacy");
    }

    /** A saved subscription unlocks every feature: settings shows it and hides the credit rows. */
    @Test
    public void aSavedSubscriptionUnlocksEveryFeature() throws Exception {
        buy(Constants.SUBSCRIPTION_SKU, "token-sub");
        // getADFlag falls back to the subscription key, while getSKUFlag checks only the one
        // product's own key.
        assertTrue(Constants.getADFlag(STYLE, app()));
        assertFalse("each product keeps its own key", Constants.getSKUFlag(STYLE, app()));
        MainActivity main = openMainScreen();
        click(main, R.id.setting_iv);
        SettingActivity settings = startNext(main, SettingActivity.class);
        idle(100);
        assertEquals(settings.getString(R.string.BeingSubscribed), text(settings, R.id.tv_fragment_settings_subtitle));
        // The purchase section is hidden too, since everything is already unlocked.
        assertEquals(View.GONE, settings.findViewById(R.id.llayout_activity_setting_purchase).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.remaing_llayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.export_llayout).getVisibility());
        assertEquals(0, ((FrameLayout) settings.findViewById(R.id.ad_flayout)).getChildCount());
    }

    // ---- helpers ----

    private static void click(Activity activity, int id) {
        // performClick runs the click listener directly, with no touch events, so the view need
        // not be laid out or visible.
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView or a subclass, or the cast throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A purchase as the store would report it, saved by the test's own call of the app's BillingManager. */
    private void buy(String sku, String token) throws Exception {
        // The JSON carries the fields a store purchase reports, with an empty signature.
        // savePurchase then stores the token and the derived key that Constants.getSKUFlag
        // compares.
        Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"acknowledged\":true}", "");
        ((BillingManager) getField(app(), "billingManager")).savePurchase(purchase);
    }

    /** Taps a settings row, then the offer's watch button; the video covers settings while it plays. */
    private void watchFromSettings(SettingActivity settings, int row, int tip) {
        click(settings, row);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(settings.getString(tip), text(offer, R.id.adtips_tv));
        offer.findViewById(R.id.watchvideo_llayout).performClick();
        // Pausing and resuming settings around the idle stands for the video covering the screen
        // and then leaving it. The credit and time checks after this helper rely on that resume.
        controllerOf(settings).pause();
        idle(100);
        controllerOf(settings).resume();
        idle(100);
    }

    /** The top screen closes and the one under it comes back. */
    private void back(Activity top, Activity under) {
        controllerOf(under).pause();
        controllerOf(top).pause().stop().destroy();
        controllerOf(under).resume();
        // idle lets work queued by under's resume finish before the caller asserts on it.
        idle(100);
    }

    /** Home: the launcher's task comes on top, finished screens are gone, the top one stops. */
    private void leaveApp(Activity top) {
        deviceTopActivity("com.android.launcher3", "com.android.launcher3.Launcher");
        for (ActivityController<?> controller : controllers) {
            Activity activity = controller.get();
            // Screens that are finishing but not yet destroyed, such as an offer closed by OK, are
            // destroyed before the top one stops. That leaves only the top screen to bring back.
            if (activity != top && activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        controllerOf(top).pause().stop();
        // A longer idle than elsewhere, so work scheduled on going to the background can run.
        idle(1000);
    }

    private void returnToApp(Activity top) {
        deviceTopActivity(top.getPackageName(), top.getClass().getName());
        // restart runs onRestart and onStart, then resume runs onResume: the path a stopped screen
        // takes back, on which the app-open ad checks depend.
        controllerOf(top).restart().resume();
        idle(100);
    }

    /** The device's list of running tasks (Robolectric's is empty). */

    /** What a device does at process start and Robolectric does not: run the manifest's lifecycle-process initializer. */
    private static void startProcessLifecycle() {
        // setupContentProvider creates the initializer and runs its onCreate, which sets up
        // ProcessLifecycleOwner for the app's foreground and background observers.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.velrevio.quickresume.lifecycle-process");
    }

    /** The next process starts with a fresh ProcessLifecycleOwner (its static one outlives the test). */
    @After
    public void freshProcessLifecycle() throws Exception {
        // ProcessLifecycleOwner.get() returns the static owner that later tests reuse. Its
        // registry, counters and sent flags are replaced by reflection, back to the state of an
        // owner that has seen no activity start.
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        set(owner, "mRegistry", new LifecycleRegistry(owner));
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones, and throws NoSuchFieldException for a name it lacks.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
