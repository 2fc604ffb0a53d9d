/*
 * Base class for Robolectric tests that behave like a device: before a test class runs and after
 * each test, it empties and recreates the app's data folder. After each test it also closes the
 * shared database connection and uses reflection to put many static fields of app classes back, so
 * each test starts as a new process would. Tests drive screens by taking the intent a screen last
 * started and building it through an ActivityController. Each controller is kept in controllers so
 * later lifecycle steps can find it through controllerOf. The timing helpers advance the main
 * looper's clock, and waitFor also lets real time pass for background threads.
 */
package com.velrevio.quickresume;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a device: the app's own folder exists before the app starts, and each test
 * leaves none of its files or process state to the next one. Activities are started from the
 * intents the app itself sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
    /**
     * Fixed path of the app's private folder; tests read the database file and the PDFs the app
     * writes from DATABASES under it.
     */
    public static final File APP_DIR = new File("/data/data/com.velrevio.quickresume");
    public static final File DATABASES = new File(APP_DIR, "databases");

    /**
     * Every controller built by start, in start order; an activity built any other way has no
     * entry and controllerOf fails for it.
     */
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    /**
     * Runs once per class before any test, so the first test also starts with an empty folder,
     * whatever an earlier class left behind.
     */
    @BeforeClass
    public static void freshAppFolder() {
        wipeAppFolder();
    }

    @After
    public void resetDevice() throws Exception {
        // The database connection is closed before wipeAppFolder deletes the files it holds.
        resetProcessState();
        wipeAppFolder();
    }

    /**
     * Only the top folder is recreated, empty; subfolders such as databases are left for the app
     * to make again.
     */
    static void wipeAppFolder() {
        delete(APP_DIR);
        APP_DIR.mkdirs();
    }

    /**
     * Depth first, because File.delete does not remove a directory that still has entries;
     * listFiles gives null for a plain file or a missing path, which ends the recursion there.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** A new process starts with its statics at their initial values. */
    static void resetProcessState() throws Exception {
        // The singleton's open database is closed before its reference is dropped; with no
        // instance, or an instance without a database, there is nothing to close.
        Class<?> database = Class.forName("com.velrevio.quickresume.utils.ResumeDatabase");
        Object instance = getStatic(database, "instance");
        if (instance != null) {
            Object db = getField(instance, "database");
            if (db != null) {
                ((android.database.sqlite.SQLiteDatabase) db).close();
            }
        }
        // setStatic throws NoSuchFieldException for a name that is not declared, so a renamed
        // field makes every test's teardown fail.
        setStatic(database, "instance", null);
        setStatic("com.velrevio.quickresume.utils.AssetCopier", "instance", null);
        setStatic("com.velrevio.quickresume.utils.ImageUtils", "instance", null);
        setStatic("com.velrevio.quickresume.QuickApplication", "dbReady", false);
        setStatic("com.velrevio.quickresume.QuickApplication", "startedActivities", 0);
        String constants = "com.velrevio.quickresume.constant.Constants";
        setStatic(constants, "IsChange", false);
        setStatic(constants, "textChange", false);
        setStatic(constants, "InterstitialAdFlag", false);
        setStatic(constants, "isShowingOpenAd", false);
        setStatic(constants, "welcomeAdFlag", false);
        // showInterstitialAd and Have_AdFlag are put back to true rather than false, as their
        // starting values.
        setStatic(constants, "showInterstitialAd", true);
        setStatic(constants, "Have_AdFlag", true);
        setStatic(constants, "PDF_STYLE", 0);
        setStatic(constants, "refreshFlag", false);
        setStatic(constants, "fileMetadata", null);
        ((List<?>) getStatic(Class.forName("com.velrevio.quickresume.views.activity.setting.LanguageActivity"),
                "languageListeners")).clear();
        String ads = "com.velrevio.quickresume.utils.ads.AdManager";
        setStatic(ads, "bannerView", null);
        setStatic(ads, "bannerLoaded", false);
        setStatic(ads, "adFree", false);
        setStatic(ads, "adRequest", null);
        setStatic(ads, "bannerListener", null);
        setStatic(ads, "closeListener", null);
        setStatic("com.velrevio.quickresume.utils.ads.RewardAdManager", "rewardedAd", null);
        setStatic("com.velrevio.quickresume.utils.ads.RewardAdManager", "rewardCallback", null);
        // A field of the ads library's own class is cleared as well, so that library's state also
        // starts empty in each test.
        setStatic("com.google.android.gms.ads.MobileAds", "rewardedVideoAd", null);
        // Class.forName needs the binary name, so these dotted names resolve only while
        // DropboxUtil is a package; a nested class would need a '$' separator.
        setStatic("com.velrevio.quickresume.utils.DropboxUtil.DropboxClientFactory", "client", null);
        setStatic("com.velrevio.quickresume.utils.DropboxUtil.DropboxHelper", "client", null);
        setStatic("com.velrevio.quickresume.utils.DropboxUtil.core.android.AuthActivity", "result", null);
    }

    static void setStatic(String className, String name, Object value) throws Exception {
        setStatic(Class.forName(className), name, value);
    }

    /**
     * getDeclaredField looks only at this class, not its superclasses, and set(null, …) works only
     * on a static field. Boxed values are unboxed for primitive fields, for example false for a
     * boolean and 0 for an int.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Walks up from the runtime class because getDeclaredField ignores inherited fields; the most
     * derived declaration of the name wins, and NoSuchFieldException is thrown only after every
     * class has been tried.
     */
    static Object getField(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The preferences file named after the package; mode 0 is private.
     */
    protected static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getPackageName(), 0);
    }

    /** Runs the main looper, and the clock with it, for the given time. */
    protected static void idle(long millis) {
        // idleFor moves the looper clock forward by the duration and runs, in time order, every
        // task that falls due within it, including tasks posted while it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, its clock moving with real time (so layout passes and posted work
     * run), until the condition holds; background threads run meanwhile.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Deadline of 20 s of wall time. Each round idles 10 ms of looper time and then sleeps 10
        // ms, so the looper clock and real time move roughly together. If the condition already
        // holds on the first check, only the final idleMainLooper runs.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the main-looper tasks that are already due once the condition holds.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the activity the manifest names as launcher, as the device's launcher would. */
    protected Activity launchApp() {
        // getLaunchIntentForPackage gives null when no activity has the MAIN/LAUNCHER filter; the
        // assertion turns that into a message instead of a failure inside start.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        return start(launch);
    }

    /** The start as a person sees it: the launcher's splash, then the main screen. */
    protected com.velrevio.quickresume.views.activity.main.MainActivity openMainScreen() {
        Activity welcome = launchApp();
        // The database flag is polled in real time because it is set off the main thread; then
        // 4000 ms of looper time is given to the splash, which must have started the main screen
        // by then or startNext fails.
        waitFor("the bundled database", () -> QuickApplication.dbReady);
        idle(4000);
        com.velrevio.quickresume.views.activity.main.MainActivity main =
                startNext(welcome, com.velrevio.quickresume.views.activity.main.MainActivity.class);
        idle(500);
        return main;
    }

    /** The device's task list: which package's activity is in front (SystemUtils.getTopPackageName). */
    protected static void deviceTopActivity(String packageName, String className) {
        // A single fake task whose top activity is the given component; setTasks replaces any list
        // set earlier in the test.
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(packageName, className);
        shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
    }

    /** Starts the activity an intent names, through its whole start (create, start, resume). */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        try {
            // Needs an explicit component, because an implicit intent has none and getComponent()
            // is null here. setup() takes the activity through create, start, resume and visible.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity the given one last asked for, checking its class. */
    protected <T extends Activity> T startNext(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent from the queue, so each started intent is
        // consumed once and a second call sees the next one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", next);
        assertTrue("expected " + expected.getSimpleName() + " but got " + next.getComponent(),
                next.getComponent().getClassName().equals(expected.getName()));
        return start(next);
    }

    protected ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            // Compared by identity, not equals.
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not started by the test: " + activity);
    }

    /** Draws the activity's window as a person sees it and writes it as a PNG. */
    protected static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, …) because createBitmap rejects a zero width or height, which a window that
        // has not been laid out yet has. The file goes under target/screenshots relative to the
        // working directory, and the same name overwrites an earlier image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
