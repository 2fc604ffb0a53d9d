package com.velrevio.quickresume;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.suke.widget.SwitchButton;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.host.ShadowPrintManager;
import com.velrevio.quickresume.utils.ResumeDatabase;
import com.velrevio.quickresume.views.activity.addresume.AddResumeActivity;
import com.velrevio.quickresume.views.activity.addresume.BasicinfoActivity;
import com.velrevio.quickresume.views.activity.addresume.CoverLetterActivity;
import com.velrevio.quickresume.views.activity.addresume.ProfileActivity;
import com.velrevio.quickresume.views.activity.addresume.SortActivity;
import com.velrevio.quickresume.views.activity.main.MainActivity;
import com.velrevio.quickresume.views.activity.main.PdfPreviewAcivity;
import com.velrevio.quickresume.views.activity.setting.SubscribeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Jobs 2-5 and 23-26: resumes made in the editor become PDFs that the screens show, share, print. */
public class PdfJobsTest extends AppTestCase
{
    static final String LONG_PROFILE = new String(new char[60]).replace("\0", "Designs analytical engines and writes their programs. ");

    @Test
    public void savedResumesShowTheirFirstPageOnTheMainScreen() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Alpha CV", "Ada", "Lovelace", "Analyst of engines.", null, false);
        makeResume(main, "Beta CV", "Bob", "Builder", "Builds things.", null, false);
        RecyclerView list = main.findViewById(R.id.mainpdf_rv);
        List<Bitmap> thumbnails = shown(list);
        assertEquals(2, thumbnails.size());
        for (ZTBRESUME resume : resumes()) {
            assertTrue(pdfOf(resume).isFile());
        }
        assertTrue(ink(thumbnails.get(0), 0, 300) > 0);
        assertEquals("Alpha CV", title(main));
        list.smoothScrollToPosition(1);
        idle(2000);
        assertEquals("Beta CV", title(main));
        screenshot(main, "main-browse");
    }

    @Test
    public void thePreviewShowsEveryPageWithACounterAndZooms() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Long CV", "Ada", "Lovelace", LONG_PROFILE, null, false);
        PdfPreviewAcivity preview = openPreview(main, 0);
        RecyclerView pages = preview.findViewById(R.id.preview_rv);
        assertEquals(2, shown(pages).size());
        pages.smoothScrollToPosition(1);
        idle(1000);
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.page_tv)).getText().toString());
        pages.scrollToPosition(0);
        idle(500);
        screenshot(preview, "preview");
        int[] before = pixels(drawn(pages));
        pinch(pages);
        idle(100);
        assertTrue("a pinch zooms the pages", !Arrays.equals(before, pixels(drawn(pages))));
        screenshot(preview, "preview-zoomed");
    }

    @Test
    public void copyingFromTheMainScreenAndTheEditorGivesResumesWithTheirOwnPdf() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Alpha CV", "Ada", "Lovelace", "Analyst.", null, false);
        tap(main, R.id.copyfile_iv);
        assertEquals("Alpha CV - copy", main.dialogInput.getText().toString());
        main.dialogInput.setText("Second CV");
        main.dialogConfirmView.performClick();
        settle("the copy on the main screen", () -> "Second CV".equals(title(main)));
        assertEquals(2, shown(main.findViewById(R.id.mainpdf_rv)).size());

        PdfPreviewAcivity preview = openPreview(main, 0);
        preview.findViewById(R.id.edit_llayout).performClick();
        AddResumeActivity editor = startNext(preview, AddResumeActivity.class);
        editor.findViewById(R.id.copyfile_iv).performClick();
        assertEquals("Alpha CV - copy", editor.dialogInput.getText().toString());
        editor.dialogInput.setText("Third CV");
        editor.dialogConfirmView.performClick();

        List<ZTBRESUME> all = resumes();
        assertEquals(Arrays.asList("Alpha CV", "Second CV", "Third CV"), names(all));
        Set<String> pdfs = new HashSet<>();
        for (ZTBRESUME resume : all) {
            assertTrue(pdfOf(resume).isFile());
            pdfs.add(resume.getZPDFNAME());
            assertEquals(ResumeDatabase.getInstance(app()).queryModules(all.get(0).getZ_PK()).size(),
                    ResumeDatabase.getInstance(app()).queryModules(resume.getZ_PK()).size());
        }
        assertEquals(3, pdfs.size());
    }

    @Test
    public void copyRefusesAnEmptyNameAndNeedsAResume() throws Exception {
        MainActivity main = openMainScreen();
        tap(main, R.id.copyfile_iv);
        View note = ShadowDialog.getLatestDialog().findViewById(R.id.dialogessage_tv);
        assertEquals(app().getString(R.string.Thereisnoresume), ((TextView) note).getText().toString());
        assertEquals(app().getString(R.string.Nametheresumecopy),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogtitle_tv)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogok_tv).performClick();

        makeResume(main, "Alpha CV", "Ada", "Lovelace", "Analyst.", null, false);
        tap(main, R.id.copyfile_iv);
        main.dialogInput.setText("");
        main.dialogConfirmView.performClick();
        assertEquals(app().getString(R.string.Resumenamecannotbeempty),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogessage_tv)).getText().toString());
        assertEquals(1, resumes().size());
    }

    @Test
    public void sharingSendsThePdfThroughTheChooserAndLowersTheFreeCount() throws Exception {
        MainActivity main = openMainScreen();
        ZTBRESUME resume = makeResume(main, "Alpha CV", "Ada", "Lovelace", "Analyst.", null, false);
        tap(main, R.id.email_iv);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(666, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app().getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(pdfOf(resume).toPath()), in.readAllBytes());
        }
        // The person picks a mail app: it comes to the front, and the result arrives later.
        frontApp("com.example.mail");
        controllerOf(main).pause().stop();
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(9, prefs().getInt("EMAILNUM_KEY", 10));
    }

    @Test
    public void withoutFreeSharesOrStyleCreditsTheSubscribeScreenOpens() throws Exception {
        MainActivity main = openMainScreen();
        ZTBRESUME resume = makeResume(main, "Alpha CV", "Ada", "Lovelace", "Analyst.", null, false);
        prefs().edit().putInt("EMAILNUM_KEY", 0).commit();
        tap(main, R.id.email_iv);
        assertEquals("EMAILNUM_KEY", startNext(main, SubscribeActivity.class).getIntent().getStringExtra("reWardName"));

        PdfPreviewAcivity preview = openPreview(main, 0);
        preview.findViewById(R.id.send_llayout).performClick();
        assertEquals("EMAILNUM_KEY", startNext(preview, SubscribeActivity.class).getIntent().getStringExtra("reWardName"));
        byte[] pdf = Files.readAllBytes(pdfOf(resume).toPath());
        chooseStyle(preview, R.id.style3_tv, false);
        assertEquals("STYLE_KEY", startNext(preview, SubscribeActivity.class).getIntent().getStringExtra("reWardName"));
        assertEquals(0, resumes().get(0).getZPDFSTYLE());
        assertArrayEquals(pdf, Files.readAllBytes(pdfOf(resume).toPath()));
    }

    @Test
    public void everyStyleDrawsTheHeaderAndTheSections() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Alpha CV", "Ada", "Lovelace", "Analyst of engines and author of the first program.", "Mathematics, poetry, engines.", false);
        prefs().edit().putInt("STYLE_KEY", 6).commit();
        PdfPreviewAcivity preview = openPreview(main, 0);
        int[] styles = {R.id.basic_tv, R.id.style2_tv, R.id.style3_tv, R.id.style4_tv, R.id.style5_tv, R.id.style6_tv, R.id.style7_tv};
        Set<Integer> looks = new HashSet<>();
        for (int i = 0; i < styles.length; i++) {
            if (i > 0) {
                chooseStyle(preview, styles[i], true);
            }
            assertEquals(i, resumes().get(0).getZPDFSTYLE());
            Bitmap page = shown(preview.findViewById(R.id.preview_rv)).get(0);
            save(page, "style" + (i + 1));
            assertTrue("style " + (i + 1) + " header", ink(page, 40, 260) > 500);
            assertTrue("style " + (i + 1) + " sections", ink(page, 260, 600) > 500);
            looks.add(Arrays.hashCode(pixels(page)));
        }
        assertEquals(7, looks.size());
    }

    @Test
    public void thePdfFollowsCoverLetterHiddenSectionsFontSizeAndSpacing() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Letter CV", "Ada", "Lovelace", LONG_PROFILE.substring(0, 1500), null, true);
        PdfPreviewAcivity preview = openPreview(main, 0);
        List<Bitmap> pages = shown(preview.findViewById(R.id.preview_rv));
        assertEquals(2, pages.size());
        save(pages.get(0), "cover-letter-page1");
        save(pages.get(1), "cover-letter-page2");
        // The short letter comes first, the resume with its long profile after it.
        assertTrue(lastInkRow(pages.get(0)) + 200 < lastInkRow(pages.get(1)));

        makeResume(main, "Plain CV", "Bob", "Builder", LONG_PROFILE.substring(0, 600), "Bricks, steel.", false);
        PdfPreviewAcivity plain = openPreview(main, 1);
        int bottom = lastInkRow(shown(plain.findViewById(R.id.preview_rv)).get(0));
        prefs().edit().putInt("FONTSIZE", 14).putInt("LINESPACE", 2).commit();
        chooseStyle(plain, R.id.basic_tv, true);
        int larger = lastInkRow(shown(plain.findViewById(R.id.preview_rv)).get(0));
        assertTrue("larger type and spacing: " + bottom + " -> " + larger, larger > bottom + 60);

        plain.findViewById(R.id.edit_llayout).performClick();
        AddResumeActivity editor = startNext(plain, AddResumeActivity.class);
        editor.findViewById(R.id.orderitem_iv).performClick();
        SortActivity sort = startNext(editor, SortActivity.class);
        idle(200);
        RecyclerView modules = sort.findViewById(R.id.sort_srv);
        modules.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sortitem_flayout).performClick();
        sort.findViewById(R.id.done_tv).performClick();
        reenter(editor);
        editor.findViewById(R.id.cancel_tv).performClick();
        settle("the editor to rebuild the PDF", editor::isFinishing);
        reenter(plain);
        settle("the preview to reload", () -> lastInkRow(shown(plain.findViewById(R.id.preview_rv)).get(0)) < larger - 200);
    }

    @Test
    public void printingHandsThePdfBytesToThePrintSystem() throws Exception {
        MainActivity main = openMainScreen();
        ZTBRESUME resume = makeResume(main, "Alpha CV", "Ada", "Lovelace", "Analyst.", null, false);
        PdfPreviewAcivity preview = openPreview(main, 0);
        int jobs = ShadowPrintManager.getSpooledJobs().size();
        preview.findViewById(R.id.print_llayout).performClick();
        List<File> spooled = ShadowPrintManager.getSpooledJobs();
        assertEquals(jobs + 1, spooled.size());
        assertArrayEquals(Files.readAllBytes(pdfOf(resume).toPath()), Files.readAllBytes(spooled.get(jobs).toPath()));
    }

    @Test
    public void editingFromThePreviewRebuildsWhatItShows() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Alpha CV", "Ada", "Lovelace", "Analyst.", null, false);
        PdfPreviewAcivity preview = openPreview(main, 0);
        int bottom = lastInkRow(shown(preview.findViewById(R.id.preview_rv)).get(0));
        preview.findViewById(R.id.edit_llayout).performClick();
        AddResumeActivity editor = startNext(preview, AddResumeActivity.class);
        assertEquals(app().getString(R.string.EditResume), ((TextView) editor.findViewById(R.id.title_tv)).getText().toString());
        RecyclerView catalog = editor.findViewById(R.id.catalog_rv);
        row(catalog, 2).performClick();
        ProfileActivity profile = startNext(editor, ProfileActivity.class);
        assertEquals("Analyst.", ((EditText) profile.findViewById(R.id.profile_et)).getText().toString());
        ((EditText) profile.findViewById(R.id.profile_et)).setText(LONG_PROFILE.substring(0, 600));
        profile.findViewById(R.id.save_tv).performClick();
        reenter(editor);
        editor.findViewById(R.id.cancel_tv).performClick();
        settle("the editor to rebuild the PDF", editor::isFinishing);
        reenter(preview);
        settle("the preview to show the longer profile",
                () -> lastInkRow(shown(preview.findViewById(R.id.preview_rv)).get(0)) > bottom + 50);
    }

    // ---- helpers: the app's own screens, as a person uses them ----

    /** Runs the clock and the main looper until the condition holds; export threads run meanwhile. */
    private static void settle(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
            Thread.sleep(10);
        }
    }

    private void reenter(Activity activity) {
        controllerOf(activity).pause().resume();
        idle(500);
    }

    /** A tap on a main-screen button; when an interstitial takes the tap, the upgrade note is put off and the tap repeated. */
    private static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        if (main.adHelper.interstitialShown) {
            idle(200);
            main.customDialog.getLeftView().performClick();
            main.findViewById(id).performClick();
        }
    }

    private ZTBRESUME makeResume(MainActivity main, String name, String first, String last, String profile, String skills, boolean coverLetter) throws Exception {
        tap(main, R.id.addfile_iv);
        AddResumeActivity editor = startNext(main, AddResumeActivity.class);
        idle(100);
        RecyclerView catalog = editor.findViewById(R.id.catalog_rv);
        ((EditText) row(catalog, 0).findViewById(R.id.itemright_et)).setText(name);
        row(catalog, 1).performClick();
        BasicinfoActivity basic = startNext(editor, BasicinfoActivity.class);
        ((EditText) basic.findViewById(R.id.firstname_et)).setText(first);
        ((EditText) basic.findViewById(R.id.lasttname_et)).setText(last);
        ((EditText) basic.findViewById(R.id.phone_et)).setText("5551234567");
        ((EditText) basic.findViewById(R.id.email_et)).setText("ada@example.com");
        basic.findViewById(R.id.basicdone_tv).performClick();
        reenter(editor);
        row(catalog, 2).performClick();
        ProfileActivity profileScreen = startNext(editor, ProfileActivity.class);
        ((EditText) profileScreen.findViewById(R.id.profile_et)).setText(profile);
        profileScreen.findViewById(R.id.save_tv).performClick();
        reenter(editor);
        if (skills != null) {
            row(catalog, 6).performClick();
            ProfileActivity skillsScreen = startNext(editor, ProfileActivity.class);
            ((EditText) skillsScreen.findViewById(R.id.profile_et)).setText(skills);
            skillsScreen.findViewById(R.id.save_tv).performClick();
            reenter(editor);
        }
        if (coverLetter) {
            row(catalog, catalog.getAdapter().getItemCount() - 1).performClick();
            CoverLetterActivity letter = startNext(editor, CoverLetterActivity.class);
            ((SwitchButton) letter.findViewById(R.id.enable_swb)).toggle(false);
            ((EditText) letter.findViewById(R.id.name_et)).setText("Charles");
            ((EditText) letter.findViewById(R.id.lasttname_et)).setText("Babbage");
            letter.findViewById(R.id.done_tv).performClick();
            reenter(editor);
        }
        editor.findViewById(R.id.save_tv).performClick();
        settle("the editor to write the PDF and close", editor::isFinishing);
        reenter(main);
        List<ZTBRESUME> all = resumes();
        settle("the main screen's thumbnails", () -> shown(main.findViewById(R.id.mainpdf_rv)).size() == all.size());
        return all.get(all.size() - 1);
    }

    private static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        settle("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private PdfPreviewAcivity openPreview(MainActivity main, int position) throws InterruptedException {
        row(main.findViewById(R.id.mainpdf_rv), position).performClick();
        PdfPreviewAcivity preview = startNext(main, PdfPreviewAcivity.class);
        settle("the preview's pages", () -> !shown(preview.findViewById(R.id.preview_rv)).isEmpty());
        return preview;
    }

    /** Picks a style in the preview's style dialog; with rebuilt, waits for the new pages. */
    private static void chooseStyle(PdfPreviewAcivity preview, int style, boolean rebuilt) throws InterruptedException {
        RecyclerView pages = preview.findViewById(R.id.preview_rv);
        RecyclerView.Adapter<?> before = pages.getAdapter();
        preview.findViewById(R.id.style_llayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(style).performClick();
        if (rebuilt) {
            settle("the preview of the new style", () -> pages.getAdapter() != before);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Bitmap> shown(RecyclerView list) {
        try {
            return list.getAdapter() == null ? new ArrayList<>() : (List<Bitmap>) getField(list.getAdapter(), "pages");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.title_tv)).getText().toString();
    }

    private static void frontApp(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Compose");
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
    }

    /** Two fingers put on the list and spread apart. */
    private static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, cx, cy, 0));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 20));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(touch(t + step * 10, MotionEvent.ACTION_MOVE, 2, cx, cy, 20 + step * 12));
        }
        view.dispatchTouchEvent(touch(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 140));
        view.dispatchTouchEvent(touch(t + 130, MotionEvent.ACTION_UP, 1, cx, cy, 0));
    }

    private static MotionEvent touch(long time, int action, int fingers, float cx, float cy, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -spread : spread);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(time, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static boolean dark(int pixel) {
        return ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff) < 600;
    }

    /** Dark pixels of the page between two rows. */
    private static int ink(Bitmap page, int top, int bottom) {
        int[] all = pixels(page);
        int count = 0;
        for (int i = top * page.getWidth(); i < Math.min(bottom, page.getHeight()) * page.getWidth(); i++) {
            if (dark(all[i])) count++;
        }
        return count;
    }

    private static int lastInkRow(Bitmap page) {
        int[] all = pixels(page);
        for (int i = all.length - 1; i >= 0; i--) {
            if (dark(all[i])) return i / page.getWidth();
        }
        return -1;
    }

    private static void save(Bitmap page, String name) throws Exception {
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, name + ".png"))) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static List<ZTBRESUME> resumes() {
        return new ArrayList<>(ResumeDatabase.getInstance(app()).queryResumes());
    }

    private static List<String> names(List<ZTBRESUME> resumes) {
        List<String> names = new ArrayList<>();
        for (ZTBRESUME resume : resumes) names.add(resume.getZRESUMENAME());
        return names;
    }

    private static File pdfOf(ZTBRESUME resume) {
        return new File(DATABASES, resume.getZPDFNAME() + ".pdf");
    }
}
