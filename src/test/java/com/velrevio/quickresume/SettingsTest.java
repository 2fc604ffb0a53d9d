/*
 * Drives the rate prompt and the settings screens under Robolectric, checking what they store in
 * shared preferences and how the main screen and the resume PDF follow. Preferences are preset
 * before openMainScreen so the new screen reads them, and purchases reach the app through buy,
 * which saves them through its BillingManager. Screens are switched by hand: leave records the
 * next activity as the device's top activity and stops the old one, and backTo restarts and
 * resumes the one coming back. Changes to the PDF are measured by rendering page 1 and finding
 * horizontal bands of dark pixels with inkBands.
 */
package com.velrevio.quickresume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.utils.billing.BillingManager;
import com.velrevio.quickresume.views.activity.addresume.AddResumeActivity;
import com.velrevio.quickresume.views.activity.addresume.BasicinfoActivity;
import com.velrevio.quickresume.views.activity.addresume.ProfileActivity;
import com.velrevio.quickresume.views.activity.main.MainActivity;
import com.velrevio.quickresume.views.activity.setting.FeedBackActivity;
import com.velrevio.quickresume.views.activity.setting.FontSizeActivity;
import com.velrevio.quickresume.views.activity.setting.LanguageActivity;
import com.velrevio.quickresume.views.activity.setting.ModuleSpaceActivity;
import com.velrevio.quickresume.views.activity.setting.SettingActivity;
import com.weigan.loopview.LoopView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Jobs 7 and 27-31: the rate prompt and the settings screens, reached from the main screen. */
public class SettingsTest extends AppTestCase
{
    /**
     * One day in milliseconds.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    static final String STORE_PAGE = "market://details?id=com.velrevio.quickresume";

    /** Job 7. */
    @Test
    public void ratePromptAfterNineOpensAndFiveDaysOpensTheStore() throws Exception {
        // Nine earlier opens, the first five days ago, so this start meets both limits.
        openedBefore(9, 5 * DAY);
        MainActivity main = openMainScreen();
        // rateDialog is the main screen's private dialog, read by reflection.
        Dialog prompt = (Dialog) getField(main, "rateDialog");
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.rate_cv).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());
        assertFalse(prompt.isShowing());
        // After rating, isRate is set, the open count returns to 0 and appVersion is stored as 1.
        assertTrue(prefs().getBoolean("isRate", false));
        assertEquals(0, prefs().getInt("openNum", -1));
        assertEquals(1, prefs().getInt("appVersion", -1));
    }

    @Test
    public void ratePromptWaitsForBothLimitsLaterAsksAgainNeverDoesNot() throws Exception {
        // The test's own app start has already counted one open.
        assertEquals("this start counts as an open", 1, prefs().getInt("openNum", 0));
        // Eight opens fail the count limit, and nine opens over four days fail the day limit, so
        // neither start shows the prompt.
        openedBefore(8, 6 * DAY);
        assertFalse(((Dialog) getField(openMainScreen(), "rateDialog")).isShowing());
        openedBefore(9, 4 * DAY);
        assertFalse(((Dialog) getField(openMainScreen(), "rateDialog")).isShowing());

        openedBefore(9, 6 * DAY);
        Dialog prompt = (Dialog) getField(openMainScreen(), "rateDialog");
        // "Later" closes the prompt without setting isRate, so the next start asks again.
        prompt.findViewById(R.id.nextrate_cv).performClick();
        assertFalse(prompt.isShowing());
        assertFalse(prefs().getBoolean("isRate", false));
        prompt = (Dialog) getField(openMainScreen(), "rateDialog");
        assertTrue("later asks again", prompt.isShowing());
        // "Never" sets isRate and clears the count, so no later start prompts.
        prompt.findViewById(R.id.norate_cv).performClick();
        assertTrue(prefs().getBoolean("isRate", false));
        assertEquals(0, prefs().getInt("openNum", -1));
        assertFalse(((Dialog) getField(openMainScreen(), "rateDialog")).isShowing());
    }

    /** Job 27. */
    @Test
    public void settingsShowStoredValuesAndHideRowsOfOwnedProducts() throws Exception {
        long adFreeUntil = 1893553200000L;
        // FONTSIZE 13, LINESPACE 1, STYLE_KEY 2 and EMAILNUM_KEY 7 are read back as the row texts
        // below; LINESPACE 1 is shown as "1.5 lines".
        prefs().edit().putInt("FONTSIZE", 13).putInt("LINESPACE", 1).putInt("STYLE_KEY", 2)
                .putInt("EMAILNUM_KEY", 7).putLong("Reward_Time", adFreeUntil).commit();
        MainActivity main = openMainScreen();
        Activity settings = openSettings(main);
        assertEquals("13", text(settings, R.id.fontsize_tv));
        assertEquals("1.5 lines", text(settings, R.id.modulespace_tv));
        assertEquals("2", text(settings, R.id.stylenum_tv));
        assertEquals("7", text(settings, R.id.exportnum_tv));
        // Only the first 25 characters are compared: 13 for "No ads until " and 12 for a date such
        // as "Jan 01, 2030".
        assertEquals("No ads until " + new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(adFreeUntil),
                text(settings, R.id.tv_set_freetime).substring(0, 25));
        for (int row : new int[] {R.id.remaing_llayout, R.id.export_llayout, R.id.removead_llayout,
                R.id.llayout_fragment_settings_subscribe}) {
            assertEquals(View.VISIBLE, settings.findViewById(row).getVisibility());
        }
        assertEquals("upgrade row only for buyers", View.GONE, settings.findViewById(R.id.update_llayout).getVisibility());

        settings.findViewById(R.id.done_tv).performClick();
        backTo(main);
        // After buying the style product, the remaining-styles row hides and the upgrade row
        // appears.
        buy("com.velrevio.quickresume.style");
        settings = openSettings(main);
        assertEquals(View.GONE, settings.findViewById(R.id.remaing_llayout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.export_llayout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.update_llayout).getVisibility());

        buy("subscription.com.links.resume.6month");
        // Pausing and resuming refreshes the screen, which now hides the export and purchase rows
        // and shows "Subscribed".
        controllerOf(settings).pause().resume();
        assertEquals(View.GONE, settings.findViewById(R.id.export_llayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.llayout_activity_setting_purchase).getVisibility());
        assertEquals("Subscribed", text(settings, R.id.tv_fragment_settings_subtitle));
    }

    /** Job 28: both settings stored and shown, and the resume's PDF rebuilt with them. */
    @Test
    public void fontSizeAndSpacingAreStoredAndEveryPdfIsRebuiltWithThem() throws Exception {
        MainActivity main = openMainScreen();
        File pdf = makeResume(main);
        // Ink bands of the PDF before any setting changes.
        List<int[]> before = inkBands(render(pdf));
        Activity settings = openSettings(main);

        settings.findViewById(R.id.font_llayout).performClick();
        Activity font = startNext(settings, FontSizeActivity.class);
        // Dragging to the end picks the last value on each wheel: font size 14 and LINESPACE 2,
        // shown as "Double".
        spinToEnd(font.findViewById(R.id.fontsize_lview));
        font.findViewById(R.id.fontdone_tv).performClick();
        font.findViewById(R.id.back_llayout).performClick();
        // Pausing and resuming the settings screen makes it show the values just stored.
        controllerOf(settings).pause().resume();
        settings.findViewById(R.id.moudlespace_llayout).performClick();
        Activity space = startNext(settings, ModuleSpaceActivity.class);
        spinToEnd(space.findViewById(R.id.moudlespace_lview));
        space.findViewById(R.id.moduledone_tv).performClick();
        space.findViewById(R.id.back_llayout).performClick();
        controllerOf(settings).pause().resume();

        assertEquals(14, prefs().getInt("FONTSIZE", 0));
        assertEquals(2, prefs().getInt("LINESPACE", 0));
        assertEquals("14", text(settings, R.id.fontsize_tv));
        assertEquals("Double", text(settings, R.id.modulespace_tv));
        settings.findViewById(R.id.done_tv).performClick();
        backTo(main);
        // Constants.textChange stays true while the PDFs are being rebuilt.
        runUntil("the PDFs rebuilt", () -> !Constants.textChange);

        List<int[]> after = inkBands(render(pdf));
        // The second-to-last band is taken as the last section's text and the last band as what
        // follows it.
        int[] profileBefore = before.get(before.size() - 2), profileAfter = after.get(after.size() - 2);
        assertTrue("larger text", height(profileAfter) > 1.1 * height(profileBefore));
        int gapBefore = before.get(before.size() - 1)[0] - profileBefore[0];
        int gapAfter = after.get(after.size() - 1)[0] - profileAfter[0];
        // Each gap runs from the top of that text to the top of the next band; at 2 pixels per
        // point, 20 points is 40 pixels, and the test asks for more than 30.
        assertTrue("20 pt more after a section: " + gapBefore + " -> " + gapAfter, gapAfter - gapBefore > 30);
    }

    /** Job 29. */
    @Test
    public void languageIsStoredAndAppliedAndDatesNamesAndPdfsFollow() throws Exception {
        long adFreeUntil = 1893553200000L;
        prefs().edit().putLong("Reward_Time", adFreeUntil).commit();
        MainActivity main = openMainScreen();
        File pdf = makeResume(main);
        Bitmap before = render(pdf);
        Activity settings = openSettings(main);
        settings.findViewById(R.id.language_llayout).performClick();
        // Tapping the language row finishes the settings screen.
        assertTrue(settings.isFinishing());
        Activity language = startNext(settings, LanguageActivity.class);
        ListView list = language.findViewById(R.id.language_lv);
        assertEquals(9, list.getCount());
        // Position 4 of the nine languages is the one that sets Locale.JAPAN, as the assertions
        // below check.
        list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));

        assertEquals(4, prefs().getInt("Language", 0));
        assertEquals(Locale.JAPAN, Locale.getDefault());
        assertEquals(Locale.JAPAN, language.getResources().getConfiguration().getLocales().get(0));
        language.findViewById(R.id.back_llayout).performClick();
        // Leaving the language screen starts a new settings screen, whose date follows the default
        // locale, now Japanese.
        settings = startNext(language, SettingActivity.class);
        assertTrue(text(settings, R.id.tv_set_freetime).startsWith(
                "No ads until " + new SimpleDateFormat("yyyy/MM/dd, ").format(adFreeUntil)));
        settings.findViewById(R.id.done_tv).performClick();
        backTo(main);
        runUntil("the PDFs rebuilt", () -> !Constants.textChange);
        // With Japanese applied, the main screen's style preview puts the last name first.
        assertEquals("last name first", "Doe Jane", text(main, R.id.style1name_tv));
        assertFalse(render(pdf).sameAs(before));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void firstRunTakesTheLanguageFromTheSystem() {
        assertEquals(4, prefs().getInt("Language", 0));
        assertFalse(prefs().getBoolean("IsFirst", true));
    }

    /** Job 30. */
    @Test
    public void feedbackSendsAnEmailWithModelVersionAndAppPrefilled() throws Exception {
        Activity settings = openSettings(openMainScreen());
        settings.findViewById(R.id.feedback_llayout).performClick();
        Activity feedback = startNext(settings, FeedBackActivity.class);
        EditText body = feedback.findViewById(R.id.bug_et);
        // The body is prefilled with the device model, the Android release and the app version.
        assertEquals("Model: " + Build.MODEL + "\nVersion: " + Build.VERSION.RELEASE + "\nApp: 1.0\nFeedback here: ",
                body.getText().toString());
        body.append("The PDF looks great.");
        // Away to another app and back before sending: what was typed stays.
        controllerOf(feedback).pause().stop().restart().resume();
        feedback.findViewById(R.id.send_tv).performClick();
        Intent email = chosen(feedback);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@velrevio.com", email.getDataString());
        assertEquals("Quick Resume Support", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("App: 1.0\nFeedback here: The PDF looks great."));
    }

    /** Job 31. */
    @Test
    public void rateTheAppOpensTheStoreAndTellAFriendSharesItsLink() throws Exception {
        Activity settings = openSettings(openMainScreen());
        settings.findViewById(R.id.rateapp_llayout).performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());
        // The share goes through a chooser whose inner intent carries the store link in its text.
        settings.findViewById(R.id.tellfriend_llayout).performClick();
        Intent share = chosen(settings);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.velrevio.quickresume"));
    }

    // ---- helpers ----

    long launchTime;

    /** The stored state after the given number of opens, the first one the given time ago. */
    void openedBefore(int opens, long since) {
        // The first value of openTime is kept, so repeated calls count back from the real launch
        // and not from a time set by an earlier call.
        if (launchTime == 0) launchTime = prefs().getLong("openTime", 0);
        prefs().edit().putInt("openNum", opens).putLong("openTime", launchTime - since).commit();
    }

    /** A purchase as the store reports it, saved by the app's billing. */
    static void buy(String sku) throws Exception {
        // Builds the purchase JSON with the product id, a token derived from it, a fixed purchase
        // time and state 1.
        Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":1}", "signature");
        ((BillingManager) getField(app(), "billingManager")).savePurchase(purchase);
    }

    Activity openSettings(MainActivity main) {
        main.findViewById(R.id.setting_iv).performClick();
        Activity settings = startNext(main, SettingActivity.class);
        // The settings screen is recorded as on top before main stops.
        leave(main, settings);
        return settings;
    }

    /** A resume made in the app's editor: name, basic info and two one-line sections. Returns its PDF. */
    File makeResume(MainActivity main) throws Exception {
        main.findViewById(R.id.addfile_iv).performClick();
        AddResumeActivity add = startNext(main, AddResumeActivity.class);
        leave(main, add);
        RecyclerView rows = add.findViewById(R.id.catalog_rv);
        ((EditText) rows.getChildAt(0).findViewById(R.id.itemright_et)).setText("Jane");
        rows.getChildAt(1).performClick();
        Activity basic = startNext(add, BasicinfoActivity.class);
        leave(add, basic);
        ((EditText) basic.findViewById(R.id.firstname_et)).setText("Jane");
        ((EditText) basic.findViewById(R.id.lasttname_et)).setText("Doe");
        ((EditText) basic.findViewById(R.id.city_et)).setText("Springfield");
        basic.findViewById(R.id.basicdone_tv).performClick();
        backTo(add);
        String[] texts = {"Bridge engineer with ten years in the field.", "Lead engineer on public works."};
        // Each of the two texts is written into its own row, 2 and then 3, through
        // ProfileActivity.
        for (int i = 0; i < 2; i++) {
            rows.getChildAt(2 + i).performClick();
            Activity profile = startNext(add, ProfileActivity.class);
            leave(add, profile);
            ((EditText) profile.findViewById(R.id.profile_et)).setText(texts[i]);
            profile.findViewById(R.id.done_tv).performClick();
            backTo(add);
        }
        add.findViewById(R.id.save_tv).performClick();
        runUntil("the editor saved", add::isFinishing);
        backTo(main);
        // Exactly one PDF may exist, so this returns the resume just saved.
        File[] pdfs = DATABASES.listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        return pdfs[0];
    }

    /** Starting another screen: the device's task list then names it on top (MainActivity.onStop reads it). */
    void leave(Activity from, Activity to) {
        // deviceTopActivity records the package and class of the screen coming to the front before
        // the old one is paused and stopped.
        deviceTopActivity(to.getPackageName(), to.getClass().getName());
        controllerOf(from).pause().stop();
    }

    void backTo(Activity activity) {
        controllerOf(activity).restart().resume();
        idle(500);
    }

    /** Runs the main looper with its clock, and background threads meanwhile, until the condition holds. */
    static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds; each advances the looper 100 ms and sleeps 50 ms of real time so
        // background threads can progress.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out waiting for " + what, i < 300);
            idle(100);
            Thread.sleep(50);
        }
        // A last 500 ms of looper time lets work posted by the finished task run.
        idle(500);
    }

    /** A finger drags the wheel up past its last item. */
    static void spinToEnd(LoopView wheel) {
        // Presses at the bottom edge and, 50 ms later, moves to the top edge, which is a fast
        // upward drag past the last item.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() - 1f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, 0, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, 0, 0));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The intent offered in the chooser the activity started last. */
    static Intent chosen(Activity activity) {
        // Fails unless the last started intent is a chooser carrying an inner intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(inner);
        return inner;
    }

    /** Page 1 at 2 pixels per point, as the main screen renders it. */
    static Bitmap render(File pdf) throws Exception {
        // Pages are measured in points, and doubling them gives the 2 pixels per point used for
        // the bitmap.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
             PdfRenderer.Page page = renderer.openPage(0)) {
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
            // Painting the bitmap white first makes unprinted areas count as no ink.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    /** The rows of the page holding ink, as [top, bottom] runs from the top. */
    static List<int[]> inkBands(Bitmap page) {
        List<int[]> bands = new ArrayList<>();
        int[] row = new int[page.getWidth()];
        int top = -1;
        // The loop runs one step past the last row so that a band reaching the bottom edge is
        // still closed.
        for (int y = 0; y <= page.getHeight(); y++) {
            boolean ink = false;
            if (y < page.getHeight()) {
                page.getPixels(row, 0, page.getWidth(), 0, y, page.getWidth(), 1);
                for (int pixel : row) {
                    // A pixel is ink when r + g + b < 480; a gray of 100 per channel (300) is ink,
                    // one of 200 (600) is not.
                    ink |= Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 160;
                }
            }
            if (ink && top < 0) top = y;
            if (!ink && top >= 0) {
                // A band is [top, bottom), where bottom is the first row without ink.
                bands.add(new int[] {top, y});
                top = -1;
            }
        }
        return bands;
    }

    /**
     * Rows in a band, since its bottom bound is exclusive.
     */
    static int height(int[] band) {
        return band[1] - band[0];
    }
}
