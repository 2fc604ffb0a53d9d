/*
 * Tests that drive Dropbox sign-in, backup, restore and PDF upload through the app's own screens.
 * The dropbox.root system property is set to a fresh temporary folder for each test, and the tests
 * create and inspect the files there directly. makeResume fills the database through the editor,
 * and openDropbox reaches the Dropbox screen through settings, keeping the settings screen in
 * settings so it can be closed later. allow follows the sign-in page and hands its redirect to the
 * activity the manifest maps it to. restore walks folder screens and passes each one's result back
 * down. Outcomes are checked through the result label, toasts, database rows and the bytes of
 * files.
 */
package com.velrevio.quickresume;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.utils.DialogHelper;
import com.velrevio.quickresume.utils.DropboxUtil.core.android.AuthActivity;
import com.velrevio.quickresume.utils.ResumeDatabase;
import com.velrevio.quickresume.utils.ZipUtils;
import com.velrevio.quickresume.views.activity.addresume.AddResumeActivity;
import com.velrevio.quickresume.views.activity.editresume.EditResumeActivity;
import com.velrevio.quickresume.views.activity.main.MainActivity;
import com.velrevio.quickresume.views.activity.main.PdfPreviewAcivity;
import com.velrevio.quickresume.views.activity.setting.DropBoxActivity;
import com.velrevio.quickresume.views.activity.setting.DropboxWebActivity;
import com.velrevio.quickresume.views.activity.setting.FilesActivity;
import com.velrevio.quickresume.views.activity.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Jobs 35-38: Dropbox sign-in, backup, restore and the preview's upload, on the stand-in's folder. */
public class DropboxTest extends AppTestCase
{
    /**
     * JUnit makes a new temporary folder for each test and deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dropbox;
    /**
     * The most recent settings screen that openDropbox opened; tests click its done button after
     * leaving the Dropbox screen.
     */
    private SettingActivity settings;

    @Before
    public void dropboxFolder() throws Exception {
        dropbox = tmp.newFolder("dropbox");
        // Set before any screen is opened in the test.
        System.setProperty("dropbox.root", dropbox.getAbsolutePath());
    }

    @After
    public void noDropboxFolder() {
        // System properties are process-wide, so the property is cleared for the tests that run
        // next.
        System.clearProperty("dropbox.root");
    }

    /** Main screen → + → the editor: a resume with this name, saved, its PDF made. */
    private void makeResume(MainActivity main, String name) {
        main.findViewById(R.id.addfile_iv).performClick();
        AddResumeActivity editor = startNext(main, AddResumeActivity.class);
        // The name is typed into the first laid-out row, so the list must already have its
        // children.
        RecyclerView rows = editor.findViewById(R.id.catalog_rv);
        ((EditText) rows.getChildAt(0).findViewById(R.id.itemright_et)).setText(name);
        editor.findViewById(R.id.save_tv).performClick();
        // The export starts on a layout pass and finish() retries every 200 ms: the clock must run.
        waitFor("the saved resume's PDF", () -> { idle(200); return editor.isFinishing(); });
        // backTo requires the editor to be finishing, which the wait above has ensured.
        backTo(main, editor);
    }

    /** Destroys the closed screens and resumes the main screen, as going back does. */
    private void backTo(MainActivity main, Activity... closed) {
        // Each closed screen is taken through pause, stop and destroy, then the main screen is
        // paused and resumed; the 1000 ms that follow let the work posted by that resume run.
        for (Activity screen : closed) {
            assertTrue(screen + " did not close", screen.isFinishing());
            controllerOf(screen).pause().stop().destroy();
        }
        controllerOf(main).pause().resume();
        idle(1000);
    }

    /** Runs the clock and draws the window frame by frame: a scroll animation moves only when drawn. */
    private static void drawFrames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Ten frames 50 ms apart, so the animation gets 500 ms of looper time in all.
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 10; i++) {
            idle(50);
            root.draw(new Canvas(frame));
        }
    }

    /**
     * Names in the order queryResumes returns the rows.
     */
    private static List<String> resumeNames() {
        List<String> names = new ArrayList<>();
        for (ZTBRESUME resume : ResumeDatabase.getInstance(app()).queryResumes()) {
            names.add(resume.getZRESUMENAME());
        }
        return names;
    }

    private static SharedPreferences dropboxPrefs() {
        // The preferences file where the sign-in stores its token under access-token.
        return app().getSharedPreferences("dropbox-sample", 0);
    }

    /** Main screen → settings → Dropbox. */
    private DropBoxActivity openDropbox(MainActivity main) throws Exception {
        main.findViewById(R.id.setting_iv).performClick();
        // peekNextStartedActivity leaves the intent queued, so startNext below can still take it;
        // a null means the click opened something other than settings.
        if (shadowOf(main).peekNextStartedActivity() == null) {
            // Every few clicks the main screen shows an interstitial instead, then its upgrade prompt.
            idle(100);
            ((DialogHelper.TwoButtonDialog) getField(main, "customDialog")).getLeftView().performClick();
            main.findViewById(R.id.setting_iv).performClick();
        }
        // Kept in the field so the test can close this screen after leaving the Dropbox screen.
        settings = startNext(main, SettingActivity.class);
        settings.findViewById(R.id.dropbox_llayout).performClick();
        return startNext(settings, DropBoxActivity.class);
    }

    /** The in-app sign-in page that the screen opened: its Allow link, the redirect, the return. */
    private void allow(Activity screen) throws Exception {
        DropboxWebActivity web = startNext(screen, DropboxWebActivity.class);
        WebView webView = web.findViewById(R.id.drop_wv);
        // The last loaded URL carries the page inline after its first comma; that part is
        // URL-decoded and the first href on it is taken.
        String page = shadowOf(webView).getLastLoadedUrl();
        page = URLDecoder.decode(page.substring(page.indexOf(',') + 1), "UTF-8");
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue("no link on the sign-in page", link.find());
        // Robolectric's WebView follows no link: the navigation to it starts here.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, link.group(1).replace("&amp;", "&"), null);
        // Navigating to the link closes the sign-in screen.
        assertTrue(web.isFinishing());

        // The redirect is implicit, so it is resolved against the manifest, must resolve to
        // AuthActivity, and is then made explicit because start needs a component.
        Intent redirect = shadowOf(web).getNextStartedActivity();
        ResolveInfo target = app().getPackageManager().resolveActivity(redirect, 0);
        assertNotNull("nothing in the manifest takes " + redirect.getData(), target);
        assertEquals(AuthActivity.class.getName(), target.activityInfo.name);
        start(redirect.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        // The screen that opened the sign-in is paused and resumed, as returning to it would do.
        controllerOf(screen).pause().resume();
    }

    private DropBoxActivity signIn(MainActivity main) throws Exception {
        DropBoxActivity dropBox = openDropbox(main);
        allow(dropBox);
        return dropBox;
    }

    private static String resultMessage(DropBoxActivity dropBox) throws Exception {
        // Read through reflection from the screen's private label.
        return ((TextView) getField(dropBox, "resultMessageTextView")).getText().toString();
    }

    /**
     * Waits until the label shows exactly this string resource.
     */
    private static void waitForResult(DropBoxActivity dropBox, int message) {
        String expected = dropBox.getString(message);
        waitFor(expected, () -> {
            try {
                return resultMessage(dropBox).equals(expected);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The row of the Dropbox file list that shows this name. */
    private static View row(RecyclerView list, String name) {
        // Only laid-out children are searched, so the row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Restore, browsing the folders of the path to its file; the choice goes back down the screens. */
    private void restore(DropBoxActivity dropBox, String... path) {
        dropBox.findViewById(R.id.download_cv).performClick();
        // Each FilesActivity is started by the screen before it. For the path backups,
        // QuickResume_Android.zip the list ends as [Dropbox, files1, files2].
        List<Activity> screens = new ArrayList<>(Arrays.asList(dropBox));
        for (String name : path) {
            FilesActivity files = startNext(screens.get(screens.size() - 1), FilesActivity.class);
            screens.add(files);
            RecyclerView list = files.findViewById(R.id.files_recyclerview);
            // The listing arrives in the background, so real time is allowed to pass.
            waitFor("the folder listed", () -> list.getAdapter().getItemCount() > 0);
            idle(100);
            row(list, name).performClick();
        }
        // Picking the file opens a dialog, and its confirm button ends the choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogConfirm_tv).performClick();
        // Works from the deepest screen back: for three screens, i=2 hands files2's result to
        // files1, then i=1 hands files1's result to the Dropbox screen. Each result is matched by
        // the intent that started its screen.
        for (int i = screens.size() - 1; i > 0; i--) {
            Activity files = screens.get(i);
            assertTrue(files.isFinishing());
            shadowOf(screens.get(i - 1)).receiveResult(files.getIntent(), shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        }
    }

    @Test
    public void signInStoresTheTokenAndSignOutClearsIt() throws Exception {
        DropBoxActivity dropBox = signIn(openMainScreen());
        // After sign-in the stored token is the temporary folder's path.
        assertEquals(dropbox.getAbsolutePath(), dropboxPrefs().getString("access-token", null));
        assertEquals(View.VISIBLE, dropBox.findViewById(R.id.signout_cv).getVisibility());
        screenshot(dropBox, "dropbox-signed-in");

        dropBox.findViewById(R.id.signout_cv).performClick();
        assertNull(dropboxPrefs().getString("access-token", null));
        // Sign-out hides the button with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, dropBox.findViewById(R.id.signout_cv).getVisibility());
        // Signed out, a backup asks for the sign-in again instead of uploading.
        dropBox.findViewById(R.id.upload_cv).performClick();
        startNext(dropBox, DropboxWebActivity.class);
    }

    @Test
    public void backupUploadsAZipOfTheDatabaseFolder() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Ada Lovelace");
        DropBoxActivity dropBox = signIn(main);
        dropBox.findViewById(R.id.upload_cv).performClick();
        waitForResult(dropBox, R.string.LocaldatahasbeenuploadedtoDropboxsuccessfully);

        List<String> names = new ArrayList<>();
        // The upload lands at the folder's root under this fixed name.
        try (ZipFile zip = new ZipFile(new File(dropbox, "QuickResume_Android.zip"))) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                // The archive's own form: flat, each name with ".p", which the restore takes off.
                String name = entry.getName().substring(0, entry.getName().length() - 2);
                names.add(name);
                assertArrayEquals(name, Files.readAllBytes(new File(DATABASES, name).toPath()), zip.getInputStream(entry).readAllBytes());
            }
        }
        // Both lists are sorted, so entry order inside the archive does not matter; equal lists
        // mean each file in databases was uploaded and nothing else.
        names.sort(null);
        String[] local = DATABASES.list();
        Arrays.sort(local);
        assertEquals(Arrays.asList(local), names);
        assertTrue(names.contains("QuickResume.sqlite"));
    }

    @Test
    public void restoreBringsBackTheDeletedResumes() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Ada Lovelace");
        makeResume(main, "Grace Hopper");
        DropBoxActivity dropBox = signIn(main);
        dropBox.findViewById(R.id.upload_cv).performClick();
        waitForResult(dropBox, R.string.LocaldatahasbeenuploadedtoDropboxsuccessfully);
        // The backup is kept in a sub-folder, which the restore browses into.
        File backups = new File(dropbox, "backups");
        // mkdir returns true only if the folder did not exist before.
        assertTrue(backups.mkdir());
        assertTrue(new File(dropbox, "QuickResume_Android.zip").renameTo(new File(backups, "QuickResume_Android.zip")));
        // Back on the Dropbox screen and done on settings close both, and backTo then destroys
        // them.
        dropBox.findViewById(R.id.back_llayout).performClick();
        settings.findViewById(R.id.done_tv).performClick();
        backTo(main, dropBox, settings);

        // Both deleted from the list of resumes.
        main.findViewById(R.id.editfile_tv).performClick();
        EditResumeActivity list = startNext(main, EditResumeActivity.class);
        RecyclerView rows = list.findViewById(R.id.editresume_rv);
        // Two rounds, each deleting whatever row is first now: the delete icon opens the row's
        // swipe area, drawing frames lets it slide open, and the first child of swipe_right
        // confirms.
        for (int n = 2; n > 0; n--) {
            View row = rows.getChildAt(0);
            row.findViewById(R.id.delete_iv).performClick();
            drawFrames(list);
            ((ViewGroup) row.findViewById(R.id.swipe_right)).getChildAt(0).performClick();
            idle(1000);
        }
        list.findViewById(R.id.editdone_tv).performClick();
        backTo(main, list);
        // With no resumes left, the main screen shows its tips panel.
        assertEquals(new ArrayList<>(), resumeNames());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tips_llayout).getVisibility());

        DropBoxActivity again = openDropbox(main);
        restore(again, "backups", "QuickResume_Android.zip");
        waitForResult(again, R.string.QuickResumedatahasbeenrestoredsuccessfully);
        // The restore brings back both names in their original order.
        assertEquals(Arrays.asList("Ada Lovelace", "Grace Hopper"), resumeNames());
        again.findViewById(R.id.back_llayout).performClick();
        settings.findViewById(R.id.done_tv).performClick();
        backTo(main, again, settings);
        TextView title = main.findViewById(R.id.title_tv);
        // Waits until the main screen's title shows the first restored resume.
        waitFor("the restored resumes on the main screen", () -> title.getText().toString().equals("Ada Lovelace"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.preview_llayout).getVisibility());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.mainpdf_rv)).getAdapter().getItemCount());
        screenshot(main, "dropbox-restored");
    }

    @Test
    public void aBackupOfAnotherSchemaIsRefusedAndTheDatabaseKept() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Ada Lovelace");
        // A database that has the resume table's name but only two columns, zipped to the folder's
        // root as Other.zip.
        File other = tmp.newFolder("other");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(other, "QuickResume.sqlite"), null);
        db.execSQL("create table ZTBRESUME (Z_PK integer primary key, ZRESUMENAME text)");
        db.close();
        ZipUtils.zip(other.getPath(), new File(dropbox, "Other.zip").getPath());
        // Taken before the restore and compared after it, to show the database file is unchanged
        // byte for byte.
        byte[] before = Files.readAllBytes(new File(DATABASES, "QuickResume.sqlite").toPath());

        DropBoxActivity dropBox = signIn(main);
        restore(dropBox, "Other.zip");
        waitForResult(dropBox, R.string.ThecurrentdatabaseandthebackupshouldbethesamefileModifyingdataisalwaysriskysotherestoreprocesshasbeencancelledasasafetymeasure);
        assertArrayEquals(before, Files.readAllBytes(new File(DATABASES, "QuickResume.sqlite").toPath()));
        assertEquals(Arrays.asList("Ada Lovelace"), resumeNames());
        // The archive and its unpacked copy are gone.
        assertArrayEquals(new String[0], new File(APP_DIR, "files").list());
    }

    @Test
    public void aBackupZippedFromTheDatabaseFileAloneIsRestored() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Ada Lovelace");
        // Only the database file is zipped, after the first resume and before the second, so the
        // restore must leave just the first resume.
        ZipUtils.zip(new File(DATABASES, "QuickResume.sqlite").getPath(), new File(dropbox, "Ada.zip").getPath());
        makeResume(main, "Grace Hopper");

        DropBoxActivity dropBox = signIn(main);
        restore(dropBox, "Ada.zip");
        waitForResult(dropBox, R.string.QuickResumedatahasbeenrestoredsuccessfully);
        assertEquals(Arrays.asList("Ada Lovelace"), resumeNames());
    }

    @Test
    public void previewUploadsThatResumesPdfUnderItsName() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Ada Lovelace");
        RecyclerView pages = main.findViewById(R.id.mainpdf_rv);
        // Waits until the main screen's list has an adapter holding exactly the one resume.
        waitFor("the resume on the main screen", () -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 1);
        idle(100);
        pages.getChildAt(0).performClick();
        PdfPreviewAcivity preview = startNext(main, PdfPreviewAcivity.class);
        // Not signed in yet: the button signs in first, from the preview itself.
        preview.findViewById(R.id.dropbox_llayout).performClick();
        allow(preview);
        // Now signed in, the same button does the upload.
        preview.findViewById(R.id.dropbox_llayout).performClick();

        File uploaded = new File(dropbox, "Ada Lovelace.pdf");
        waitFor("the upload", uploaded::exists);
        TextView progress = (TextView) getField(preview, "progressTv");
        waitFor("the upload's end", () -> progress.getText().toString().equals(preview.getString(R.string.Sucessfully)));
        // The PDF's file name comes from the row's ZPDFNAME plus .pdf in the databases folder; the
        // uploaded copy must match it byte for byte.
        String pdf = ResumeDatabase.getInstance(app()).queryResumes().get(0).getZPDFNAME() + ".pdf";
        assertArrayEquals(Files.readAllBytes(new File(DATABASES, pdf).toPath()), Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void withoutANetworkNeitherBackupNorRestoreStarts() throws Exception {
        DropBoxActivity dropBox = signIn(openMainScreen());
        // A null active network means no connection.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String offline = dropBox.getString(R.string.CannotconnecttointernetpleasechecksettingsforcellulardataorWiFi);
        int toasts = ShadowToast.shownToastCount();
        dropBox.findViewById(R.id.upload_cv).performClick();
        dropBox.findViewById(R.id.download_cv).performClick();
        idle(100);
        // Each of the two clicks shows a toast, the latest one carries the offline text, nothing
        // is written to the folder and no screen is started.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(offline, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[0], dropbox.list());
        assertNull(shadowOf(dropBox).getNextStartedActivity());
    }
}
