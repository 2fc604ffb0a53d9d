/*
 * Makes resumes through the editor screens, waits for their exported PDFs, and checks them through
 * the page bitmaps that the main screen and the preview hold. The checks count pages, count dark
 * pixels in row ranges, find the left edges of text lines, and measure bands of inked rows.
 * makeResume is the common start: it fills the name, basic info, profile, optional skills and a
 * cover letter, saves, then waits until the thumbnails list one page per stored resume. Screens
 * are started with startNext and brought back with reenter. Waiting uses settle, which runs the
 * looper and sleeps so export threads make real progress.
 */
package com.velrevio.quickresume;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.suke.widget.SwitchButton;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.host.ShadowPrintManager;
import com.velrevio.quickresume.utils.ResumeDatabase;
import com.velrevio.quickresume.views.activity.addresume.AddAwardActivity;
import com.velrevio.quickresume.views.activity.addresume.AddReferenceActivity;
import com.velrevio.quickresume.utils.pdf.ResumeExporter;
import com.velrevio.quickresume.views.activity.addresume.AddLanguageActivity;
import com.velrevio.quickresume.views.activity.addresume.AddResumeActivity;
import com.velrevio.quickresume.views.activity.addresume.BasicinfoActivity;
import com.velrevio.quickresume.views.activity.addresume.CoverLetterActivity;
import com.velrevio.quickresume.views.activity.addresume.EducationListActivity;
import com.velrevio.quickresume.views.activity.addresume.ExperienceActivity;
import com.velrevio.quickresume.views.activity.addresume.ProfileActivity;
import com.velrevio.quickresume.views.activity.addresume.SortActivity;
import com.velrevio.quickresume.views.activity.editresume.EditResumeActivity;
import com.velrevio.quickresume.views.activity.main.MainActivity;
import com.velrevio.quickresume.views.activity.main.PdfPreviewAcivity;
import com.velrevio.quickresume.views.activity.setting.FontSizeActivity;
import com.velrevio.quickresume.views.activity.setting.SettingActivity;
import com.velrevio.quickresume.views.activity.setting.SubscribeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Jobs 2-5 and 23-26: resumes made in the editor become PDFs that the screens show, share, print. */
public class PdfJobsTest extends AppTestCase
{
    /**
     * Thirty copies of a 54-character sentence, 1620 characters in all. Prefixes of 600 or 1500
     * characters give shorter profiles, and LONG + LONG runs to a second page.
     */
    static final String LONG = new String(new char[30]).replace("\0", "Designs analytical engines and writes their programs. ");

    @Test
    public void savedResumesShowTheirFirstPageOnTheMainScreen() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Alpha CV", "Ada", "Analyst of engines.", null, false);
        makeResume(main, "Beta CV", "Bob", "Builds things.", null, false);
        RecyclerView list = main.findViewById(R.id.mainpdf_rv);
        assertEquals(2, shown(main).size());
        for (ZTBRESUME resume : resumes()) assertTrue(pdfOf(resume).isFile());
        // The first thumbnail has some dark pixel in its top 300 rows, so the page was drawn and
        // not just allocated.
        assertTrue(ink(shown(main).get(0), 0, 300) > 0);
        assertEquals("Alpha CV", text(main, R.id.title_tv));
        // The title above the list follows the thumbnail that is centred.
        list.smoothScrollToPosition(1);
        idle(2000);
        assertEquals("Beta CV", text(main, R.id.title_tv));
        screenshot(main, "main-browse");
    }

    @Test
    public void thePreviewShowsEveryPageWithACounterAndZooms() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Long CV", "Ada", LONG + LONG, null, false);
        PdfPreviewAcivity preview = openPreview(main, 0);
        RecyclerView pages = preview.findViewById(R.id.preview_rv);
        // The 3240-character profile fills two pages.
        assertEquals(2, shown(preview).size());
        pages.smoothScrollToPosition(1);
        idle(1000);
        assertEquals("2/2", text(preview, R.id.page_tv));
        pages.scrollToPosition(0);
        idle(500);
        // The first page is scrolled back into view, so before and after the pinch compare the
        // same page.
        int[] before = drawn(pages);
        pinch(pages);
        assertFalse("a pinch zooms the pages", Arrays.equals(before, drawn(pages)));
        screenshot(preview, "preview-zoomed");
    }

    @Test
    public void copyingFromTheMainScreenAndTheEditorGivesResumesWithTheirOwnPdf() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Alpha CV", "Ada", "Analyst.", null, false);
        tap(main, R.id.copyfile_iv);
        // The copy dialog is prefilled with the current resume's name plus " - copy".
        assertEquals("Alpha CV - copy", main.dialogInput.getText().toString());
        main.dialogInput.setText("Second CV");
        main.dialogConfirmView.performClick();
        settle("the copy on the main screen", () -> "Second CV".equals(text(main, R.id.title_tv)));
        assertEquals(2, shown(main).size());

        PdfPreviewAcivity preview = openPreview(main, 0);
        preview.findViewById(R.id.edit_llayout).performClick();
        AddResumeActivity editor = startNext(preview, AddResumeActivity.class);
        // The editor copies the resume it has open, Alpha CV, not the copy just made, so the
        // default name is still Alpha CV - copy.
        editor.findViewById(R.id.copyfile_iv).performClick();
        assertEquals("Alpha CV - copy", editor.dialogInput.getText().toString());
        editor.dialogInput.setText("Third CV");
        editor.dialogConfirmView.performClick();

        List<ZTBRESUME> all = resumes();
        assertEquals(Arrays.asList("Alpha CV", "Second CV", "Third CV"), all.stream().map(ZTBRESUME::getZRESUMENAME).collect(Collectors.toList()));
        // Each of the three resumes has its own PDF on disk: three existing files with distinct
        // paths.
        assertEquals(3, all.stream().map(PdfJobsTest::pdfOf).filter(File::isFile).distinct().count());
        // The editor's copy carries as many modules as the resume it copied.
        assertEquals(db().queryModules(all.get(0).getZ_PK()).size(), db().queryModules(all.get(2).getZ_PK()).size());
        editor.findViewById(R.id.save_tv).performClick();
        settle("the editor to close", editor::isFinishing);
        reenter(preview);
        preview.findViewById(R.id.back_llayout).performClick();
        reenter(main);
        // The main screen picks up the editor's copy only after coming back to the front.
        settle("the editor's copy on the main screen", () -> shown(main).size() == 3);

        tap(main, R.id.editfile_tv);
        EditResumeActivity list = startNext(main, EditResumeActivity.class);
        // Opens the first resume on the list in the editor, to copy it once more.
        row(list.findViewById(R.id.editresume_rv), 0).findViewById(R.id.editresume_iv).performClick();
        editor = startNext(list, AddResumeActivity.class);
        editor.findViewById(R.id.copyfile_iv).performClick();
        editor.dialogInput.setText("Fourth CV");
        editor.dialogConfirmView.performClick();
        editor.findViewById(R.id.save_tv).performClick();
        settle("the editor to close", editor::isFinishing);
        reenter(list);
        list.findViewById(R.id.editdone_tv).performClick();
        reenter(main);
        settle("the second copy on the main screen", () -> shown(main).size() == 4);
        ((RecyclerView) main.findViewById(R.id.mainpdf_rv)).smoothScrollToPosition(3);
        // Scrolling to position 3 shows the newest copy's title.
        settle("the copy's title", () -> "Fourth CV".equals(text(main, R.id.title_tv)));
    }

    @Test
    public void copyRefusesAnEmptyNameAndNeedsAResume() throws Exception {
        MainActivity main = openMainScreen();
        tap(main, R.id.copyfile_iv);
        // With no resume stored, the copy dialog shows a note instead of an input.
        assertEquals(app().getString(R.string.Nametheresumecopy), note(R.id.dialogtitle_tv));
        assertEquals(app().getString(R.string.Thereisnoresume), note(R.id.dialogessage_tv));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogok_tv).performClick();

        makeResume(main, "Alpha CV", "Ada", "Analyst.", null, false);
        tap(main, R.id.copyfile_iv);
        main.dialogInput.setText("");
        main.dialogConfirmView.performClick();
        assertEquals(app().getString(R.string.Resumenamecannotbeempty), note(R.id.dialogessage_tv));
        // The empty name is refused, and no resume is added.
        assertEquals(1, resumes().size());
    }

    @Test
    public void sharingSendsThePdfThroughTheChooserAndLowersTheFreeCount() throws Exception {
        MainActivity main = openMainScreen();
        ZTBRESUME resume = makeResume(main, "Alpha CV", "Ada", "Analyst.", null, false);
        tap(main, R.id.email_iv);
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 666; the send intent rides inside
        // it as EXTRA_INTENT.
        assertEquals(666, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream opens through the content resolver and carries exactly the bytes of
        // the resume's PDF.
        try (InputStream in = app().getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(Files.readAllBytes(pdfOf(resume).toPath()), in.readAllBytes());
        }
        // The person picks a mail app: it comes to the front, and the result arrives later.
        deviceTopActivity("com.example.mail", "com.example.mail.Compose");
        // The screen is paused and stopped before the result comes, as when a mail app covers it.
        controllerOf(main).pause().stop();
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // One completed share leaves the free count at 9. The preview's share below brings it to
        // 8, so both screens draw on one count.
        assertEquals(9, prefs().getInt("EMAILNUM_KEY", 10));

        PdfPreviewAcivity preview = openPreview(main, 0);
        preview.findViewById(R.id.send_llayout).performClick();
        chooser = shadowOf(preview).getNextStartedActivityForResult();
        controllerOf(preview).pause().stop();
        shadowOf(preview).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(8, prefs().getInt("EMAILNUM_KEY", 10));
    }

    @Test
    public void withoutFreeSharesOrStyleCreditsTheSubscribeScreenOpens() throws Exception {
        MainActivity main = openMainScreen();
        ZTBRESUME resume = makeResume(main, "Alpha CV", "Ada", "Analyst.", null, false);
        // With no free shares left, the share buttons open the subscribe screen instead of the
        // chooser.
        prefs().edit().putInt("EMAILNUM_KEY", 0).commit();
        tap(main, R.id.email_iv);
        assertEquals("EMAILNUM_KEY", startNext(main, SubscribeActivity.class).getIntent().getStringExtra("reWardName"));

        PdfPreviewAcivity preview = openPreview(main, 0);
        preview.findViewById(R.id.send_llayout).performClick();
        assertEquals("EMAILNUM_KEY", startNext(preview, SubscribeActivity.class).getIntent().getStringExtra("reWardName"));
        byte[] pdf = Files.readAllBytes(pdfOf(resume).toPath());
        // No style credit is set for this test, so picking style 3 opens the subscribe screen for
        // STYLE_KEY. The stored style stays 0, and the PDF keeps its bytes.
        chooseStyle(preview, R.id.style3_tv, false);
        assertEquals("STYLE_KEY", startNext(preview, SubscribeActivity.class).getIntent().getStringExtra("reWardName"));
        assertEquals(0, resumes().get(0).getZPDFSTYLE());
        assertArrayEquals(pdf, Files.readAllBytes(pdfOf(resume).toPath()));
    }

    @Test
    public void eachStyleChosenInThePreviewUsesACreditAndDrawsTheHeaderAndSections() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Alpha CV", "Ada", "Analyst of engines and author of the first program.", "Mathematics, poetry.", false);
        // Ten style credits are enough for the six paid picks below.
        prefs().edit().putInt("STYLE_KEY", 10).commit();
        PdfPreviewAcivity preview = openPreview(main, 0);
        int[] styles = {R.id.basic_tv, R.id.style2_tv, R.id.style3_tv, R.id.style4_tv, R.id.style5_tv, R.id.style6_tv, R.id.style7_tv};
        Set<Integer> looks = new HashSet<>();
        for (int i = 0; i < styles.length; i++) {
            // Style 1 is already current, so i = 0 checks it without a pick. Each later pick
            // stores style i and costs one credit, leaving 10 - i.
            if (i > 0) chooseStyle(preview, styles[i], true);
            assertEquals(i, resumes().get(0).getZPDFSTYLE());
            assertEquals(10 - i, prefs().getInt("STYLE_KEY", 0));
            Bitmap page = shown(preview).get(0);
            save(page, "style" + (i + 1));
            // Rows 40-260 hold the header and rows 260-600 the first sections; each band needs
            // more than 500 dark pixels.
            assertTrue("style " + (i + 1) + " header", ink(page, 40, 260) > 500);
            assertTrue("style " + (i + 1) + " sections", ink(page, 260, 600) > 500);
            looks.add(Arrays.hashCode(pixels(page)));
        }
        // Seven distinct pixel hashes mean every style drew a different first page.
        assertEquals(7, looks.size());
    }

    @Test
    public void thePdfFollowsCoverLetterHiddenSectionsFontSizeAndSpacing() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Letter CV", "Ada", LONG.substring(0, 1500), null, true);
        List<Bitmap> pages = shown(openPreview(main, 0));
        // The enabled letter takes one page, and the 1500-character profile fits on the next.
        assertEquals(2, pages.size());
        save(pages.get(0), "cover-letter-page1");
        // The short letter comes first, the resume with its long profile after it.
        assertTrue(lastInkRow(pages.get(0)) + 200 < lastInkRow(pages.get(1)));

        makeResume(main, "Plain CV", "Bob", LONG.substring(0, 600), "Bricks, steel.", false);
        PdfPreviewAcivity preview = openPreview(main, 1);
        int bottom = bottom(preview);
        // Larger type and wider line spacing take effect only when the PDF is rebuilt, which the
        // style pick below triggers.
        prefs().edit().putInt("FONTSIZE", 14).putInt("LINESPACE", 2).commit();
        chooseStyle(preview, R.id.basic_tv, true);
        int larger = bottom(preview);
        // The last inked row moves down by more than 60 px.
        assertTrue("larger type and spacing: " + bottom + " -> " + larger, larger > bottom + 60);

        preview.findViewById(R.id.edit_llayout).performClick();
        AddResumeActivity editor = startNext(preview, AddResumeActivity.class);
        editor.findViewById(R.id.orderitem_iv).performClick();
        SortActivity sort = startNext(editor, SortActivity.class);
        // Row 0 of the sort list is Profile; the tap hides it.
        row(sort.findViewById(R.id.sort_srv), 0).findViewById(R.id.sortitem_flayout).performClick();
        sort.findViewById(R.id.done_tv).performClick();
        reenter(editor);
        // cancel_tv closes an opened resume and rebuilds its PDF, which the editor finishes before
        // closing.
        editor.findViewById(R.id.cancel_tv).performClick();
        settle("the editor to rebuild the PDF", editor::isFinishing);
        reenter(preview);
        // Without the 600-character profile, the page's text ends more than 200 rows higher.
        settle("the profile to leave the PDF", () -> bottom(preview) < larger - 200);
    }

    @Test
    public void descriptionsAndLanguagesCrossingAPageKeepTheirLinesAndColumns() throws Exception {
        MainActivity main = openMainScreen();
        ZTBRESUME resume = makeResume(main, "Alpha CV", "Ada", "Analyst.", null, false);
        PdfPreviewAcivity preview = openPreview(main, 0);
        preview.findViewById(R.id.edit_llayout).performClick();
        AddResumeActivity editor = startNext(preview, AddResumeActivity.class);
        RecyclerView catalog = editor.findViewById(R.id.catalog_rv);
        // Catalog row 5 opens the experience screen; row 7 below opens languages.
        row(catalog, 5).performClick();
        ExperienceActivity job = startNext(editor, ExperienceActivity.class);
        type(job, R.id.position_et, "Engineer");
        type(job, R.id.company_et, "Acme");
        job.findViewById(R.id.description_llayout).performClick();
        ProfileActivity description = startNext(job, ProfileActivity.class);
        // Typed text with '&', '<' and line breaks, long enough to run onto the next page.
        StringBuilder steps = new StringBuilder("Led R&D on a<b circuits");
        // Appends Step10 through Step64, 55 lines, for 56 lines in the description.
        for (int i = 10; i < 65; i++) steps.append("\nStep").append(i);
        type(description, R.id.profile_et, steps.toString());
        description.findViewById(R.id.done_tv).performClick();
        reenter(job);
        job.findViewById(R.id.save_tv).performClick();
        reenter(editor);
        Activity list = editor;
        row(catalog, 7).performClick();
        // i = 10 adds the first language straight from the catalog. Its row then opens the list,
        // which i = 11 takes as the screen the rest are added from, for 20 languages in all.
        for (int i = 10; i < 30; i++) {
            if (i == 11) list = startNext(editor, EducationListActivity.class);
            if (i > 10) list.findViewById(R.id.additem_iv).performClick();
            AddLanguageActivity language = startNext(list, AddLanguageActivity.class);
            type(language, R.id.language_et, "Lang" + i);
            language.findViewById(R.id.save_tv).performClick();
            reenter(list);
            if (i == 10) row(catalog, 7).performClick();
        }
        list.findViewById(R.id.done_tv).performClick();
        reenter(editor);
        editor.findViewById(R.id.cancel_tv).performClick();
        settle("the editor to rebuild the PDF", editor::isFinishing);
        reenter(preview);
        idle(1000);
        prefs().edit().putInt("STYLE_KEY", 10).commit();
        // Per style: the column (pt) of the language names, which the profile and the company share,
        // and the column of the experience's dates, position and description lines.
        int[][] columns = {{R.id.style2_tv, 100, 150}, {R.id.style3_tv, 170, 200}};
        for (int[] style : columns) {
            chooseStyle(preview, style[0], true);
            List<Integer> starts = new ArrayList<>();
            for (Bitmap page : shown(preview)) {
                // The writers' bottom limit, 732, is counted from the content area's top at 30.
                assertTrue("ink below the page's bottom limit", lastInkRow(page) <= 762 * 2);
                starts.addAll(lineStarts(page));
            }
            // Counted within 3 pt of the column. There are 22 lines: 20 languages plus the profile
            // and company, which share the column.
            assertEquals("lines at the names' column", 22, starts.stream().filter(x -> Math.abs(x - style[1]) <= 3).count());
            // There are 58 lines: the 56 description lines plus the experience's dates and
            // position, so no description line was lost or joined at the page break.
            assertEquals("lines at the description's column", 58, starts.stream().filter(x -> Math.abs(x - style[2]) <= 3).count());
        }
        // The other writers break the description's lines too: styles 1 and 4 at its column, and
        // style 7 runs onto a third page.
        for (int[] style : new int[][]{{R.id.basic_tv, 57}, {R.id.style4_tv, 97}}) {
            chooseStyle(preview, style[0], true);
            List<Integer> starts = new ArrayList<>();
            for (Bitmap page : shown(preview)) starts.addAll(lineStarts(page));
            assertEquals("lines at the description's column", style[1], starts.stream().filter(x -> Math.abs(x - 210) <= 3).count());
        }
        chooseStyle(preview, R.id.style7_tv, true);
        assertEquals("style 7's pages", 3, shown(preview).size());
    }

    @Test
    public void printingHandsThePdfBytesToThePrintSystem() throws Exception {
        MainActivity main = openMainScreen();
        ZTBRESUME resume = makeResume(main, "Alpha CV", "Ada", "Analyst.", null, false);
        PdfPreviewAcivity preview = openPreview(main, 0);
        // Counts the jobs already spooled, so the new job is the one at that index.
        int jobs = ShadowPrintManager.getSpooledJobs().size();
        preview.findViewById(R.id.print_llayout).performClick();
        List<File> spooled = ShadowPrintManager.getSpooledJobs();
        assertEquals(jobs + 1, spooled.size());
        // The print job holds exactly the resume's PDF bytes.
        assertArrayEquals(Files.readAllBytes(pdfOf(resume).toPath()), Files.readAllBytes(spooled.get(jobs).toPath()));
    }

    @Test
    public void editingFromThePreviewRebuildsWhatItShows() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Alpha CV", "Ada", "Analyst.", null, false);
        PdfPreviewAcivity preview = openPreview(main, 0);
        int bottom = bottom(preview);
        preview.findViewById(R.id.edit_llayout).performClick();
        AddResumeActivity editor = startNext(preview, AddResumeActivity.class);
        assertEquals(app().getString(R.string.EditResume), text(editor, R.id.title_tv));
        // Catalog row 2 opens the profile screen.
        row(editor.findViewById(R.id.catalog_rv), 2).performClick();
        ProfileActivity profile = startNext(editor, ProfileActivity.class);
        type(profile, R.id.profile_et, LONG.substring(0, 600));
        profile.findViewById(R.id.save_tv).performClick();
        reenter(editor);
        editor.findViewById(R.id.cancel_tv).performClick();
        settle("the editor to rebuild the PDF", editor::isFinishing);
        reenter(preview);
        // The 600-character profile pushes the first page's last inked row down by more than 50
        // px.
        settle("the longer profile in the preview", () -> bottom(preview) > bottom + 50);
    }

    /**
     * An award whose description runs over pages, and two references, all in x-high letters: a
     * line of them inks a band as tall as an "m". Style 1 prints no markup over the page break,
     * style 4 gives each heading its two rules once, and style 7 carries whole words to the next
     * page, one word to a line of its box.
     */
    @Test
    public void textBrokenOverPagesKeepsItsWordsWithoutMarkupAndHeadingsComeOnce() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Long CV", "Ada", "Analyst.", null, false);
        prefs().edit().putInt("STYLE_KEY", 10).commit();
        PdfPreviewAcivity preview = openPreview(main, 0);
        preview.findViewById(R.id.edit_llayout).performClick();
        AddResumeActivity editor = startNext(preview, AddResumeActivity.class);
        row(editor.findViewById(R.id.catalog_rv), 8).performClick();
        AddAwardActivity award = startNext(editor, AddAwardActivity.class);
        type(award, R.id.awardname_et, "Prize");
        award.findViewById(R.id.description_llayout).performClick();
        ProfileActivity description = startNext(award, ProfileActivity.class);
        // 150 words of twelve m's, 1950 characters, long enough to cross a page.
        type(description, R.id.profile_et, new String(new char[150]).replace("\0", "mmmmmmmmmmmm "));
        description.findViewById(R.id.done_tv).performClick();
        reenter(award);
        award.findViewById(R.id.save_tv).performClick();
        reenter(editor);
        // mmm is added from the catalog while the module is empty. mmmm goes through the entry
        // list, which the row opens once an entry exists, and that list's Done returns to the
        // editor.
        for (String name : new String[]{"mmm", "mmmm"}) {
            row(editor.findViewById(R.id.catalog_rv), 9).performClick();
            Activity from = editor;
            if (name.length() > 3) {
                from = startNext(editor, EducationListActivity.class);
                from.findViewById(R.id.additem_iv).performClick();
            }
            AddReferenceActivity reference = startNext(from, AddReferenceActivity.class);
            type(reference, R.id.name_et, name);
            type(reference, R.id.company_et, name);
            reference.findViewById(R.id.save_tv).performClick();
            reenter(from);
            if (from != editor) from.findViewById(R.id.done_tv).performClick();
            reenter(editor);
        }
        editor.findViewById(R.id.cancel_tv).performClick();
        settle("the editor to rebuild the PDF", editor::isFinishing);
        reenter(preview);
        settle("the award on two pages", () -> shown(preview).size() > 1);
        // Any row with ink between 150 and 559 pt starts or extends a band. On page 2, each band
        // must be as tall as the first, so no taller glyph or markup was printed.
        List<int[]> lines = bands(shown(preview).get(1), 150, 559, 0);
        for (int[] line : lines) assertEquals("style 1: lines of x-high letters only", lines.get(0)[0], line[0]);

        chooseStyle(preview, R.id.style7_tv, true);
        List<Bitmap> pages = shown(preview);
        for (Bitmap page : pages.subList(1, pages.size())) {
            lines = bands(page, 341, 554, 0);
            for (int[] line : lines) {
                // Bands taller than 6 rows are lines of text. Each must hold as much ink as band
                // 2, that is, the same whole word.
                if (line[0] > 6) assertEquals("style 7: one whole word to a line", lines.get(2)[1], line[1]);
            }
        }

        chooseStyle(preview, R.id.style4_tv, true);
        int rules = 0;
        for (Bitmap page : shown(preview)) {
            // A fill of 0.99 keeps only rows inked across nearly the whole span. Bands at most 2
            // rows tall are counted as rules: two under each of three headings make 6.
            for (int[] band : bands(page, 53, 559, 0.99)) if (band[0] <= 2) rules++;
        }
        assertEquals("style 4: two rules under each of Profile, Awards and References", 6, rules);
    }

    /** Jobs 9 and 24: layout passes while the PDF is written (keyboard, banner) start no second export. */
    @Test
    public void layoutPassesWhileAPdfIsWrittenStartNoSecondExport() throws Exception {
        MainActivity main = openMainScreen();
        tap(main, R.id.addfile_iv);
        AddResumeActivity editor = startNext(main, AddResumeActivity.class);
        ((EditText) row(editor.findViewById(R.id.catalog_rv), 0).findViewById(R.id.itemright_et)).setText("Alpha CV");
        editor.findViewById(R.id.save_tv).performClick();
        // The counter wraps whichever callback is registered at the time of the call; here that is
        // after Save.
        AtomicInteger exports = countExports();
        layoutPasses(editor);
        settle("the editor to write the PDF and close", editor::isFinishing);
        assertEquals("one export for the save", 1, settled(exports));
        reenter(main);

        prefs().edit().putInt("STYLE_KEY", 10).commit();
        PdfPreviewAcivity preview = openPreview(main, 0);
        // Not waiting for the rebuild, so the layout passes below land while the export runs.
        chooseStyle(preview, R.id.style2_tv, false);
        exports = countExports();
        layoutPasses(preview);
        assertEquals("one export for the style", 1, settled(exports));
    }

    /** Job 28: after a font size change every resume's PDF is rebuilt once, each with its own name header. */
    @Test
    public void aFontSizeChangeRebuildsEachPdfOnceWithItsOwnNameHeader() throws Exception {
        MainActivity main = openMainScreen();
        makeResume(main, "Letter CV", "Ada", "Analyst.", null, true);
        ZTBRESUME plain = makeResume(main, "Plain CV", "Bob", LONG.substring(0, 600), null, false);
        Bitmap before = SettingsTest.render(pdfOf(plain));
        tap(main, R.id.setting_iv);
        Activity settings = startNext(main, SettingActivity.class);
        settings.findViewById(R.id.font_llayout).performClick();
        Activity font = startNext(settings, FontSizeActivity.class);
        // Spinning the wheel to its end selects the last, largest font size.
        SettingsTest.spinToEnd(font.findViewById(R.id.fontsize_lview));
        font.findViewById(R.id.fontdone_tv).performClick();
        // A pause and resume lets the main screen notice the changed font size and start the
        // rebuilds.
        controllerOf(main).pause().resume();
        AtomicInteger exports = countExports();
        layoutPasses(main);
        // The change flag is cleared once the rebuilds are done.
        settle("the PDFs rebuilt", () -> !Constants.textChange);
        assertEquals("one export per resume", 2, settled(exports));
        Bitmap after = SettingsTest.render(pdfOf(plain));
        // The first inked row, the name header, stays where it was; only the type below it grows.
        assertEquals("the name heads the page as before", firstInkRow(before), firstInkRow(after));
        assertTrue("larger type", lastInkRow(after) > lastInkRow(before) + 60);
    }

    // ---- helpers: the app's own screens, as a person uses them ----

    /** Runs the clock and the main looper until the condition holds; export threads run meanwhile. */
    private static void settle(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 90 s. Each round runs 50 ms of looper time, then sleeps 10 ms of real
        // time so background export threads advance.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
            Thread.sleep(10);
        }
    }

    private void reenter(Activity activity) {
        // The pause before the resume brings the screen back through onResume, as when a screen
        // above it closes.
        controllerOf(activity).pause().resume();
        idle(500);
    }

    /** Counts the exports that finish from now on, passing each on to the screen's own callback. */
    private static AtomicInteger countExports() throws Exception {
        // Reads the static callback by reflection before replacing it, so the screen's own
        // onFinished still runs after each count.
        ResumeExporter.ExportCallback screen = (ResumeExporter.ExportCallback) getStatic(ResumeExporter.class, "callback");
        AtomicInteger count = new AtomicInteger();
        ResumeExporter.setCallback(() -> {
            count.incrementAndGet();
            screen.onFinished();
        });
        return count;
    }

    /** Layout passes of the window, as the keyboard or a banner coming and going brings them. */
    private static void layoutPasses(Activity screen) {
        for (int i = 0; i < 3; i++) {
            // Each request with a short idle gives a separate layout pass; three in a row stand
            // for a keyboard or banner coming and going.
            screen.getWindow().getDecorView().requestLayout();
            idle(20);
        }
    }

    /** The count once the first export has finished and any other had the time to. */
    private static int settled(AtomicInteger exports) throws InterruptedException {
        settle("an export", () -> exports.get() > 0);
        // About 1.5 s of real time and looper time after the first export, enough for a second
        // export to show up in the count.
        for (int i = 0; i < 30; i++) {
            idle(50);
            Thread.sleep(50);
        }
        return exports.get();
    }

    /** A tap on a main-screen button; when an interstitial takes it, the upgrade note is put off and the tap repeated. */
    private static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // After an interstitial, the left button of the dialog that follows puts off the upgrade
        // note, and the button is tapped again.
        if (main.adHelper.interstitialShown) {
            idle(200);
            main.customDialog.getLeftView().performClick();
            main.findViewById(id).performClick();
        }
    }

    /** New, then the name, basic info, profile, skills and cover letter through their screens, then Save. */
    private ZTBRESUME makeResume(MainActivity main, String name, String first, String profile, String skills, boolean letter) throws Exception {
        tap(main, R.id.addfile_iv);
        AddResumeActivity editor = startNext(main, AddResumeActivity.class);
        RecyclerView catalog = editor.findViewById(R.id.catalog_rv);
        ((EditText) row(catalog, 0).findViewById(R.id.itemright_et)).setText(name);
        row(catalog, 1).performClick();
        BasicinfoActivity basic = startNext(editor, BasicinfoActivity.class);
        type(basic, R.id.firstname_et, first);
        type(basic, R.id.lasttname_et, "Lovelace");
        type(basic, R.id.phone_et, "5551234567");
        type(basic, R.id.email_et, "ada@example.com");
        basic.findViewById(R.id.basicdone_tv).performClick();
        reenter(editor);
        // Profile is catalog row 2 and skills row 6, both edited on a ProfileActivity; skills is
        // filled only when given.
        for (int position : skills == null ? new int[]{2} : new int[]{2, 6}) {
            row(catalog, position).performClick();
            ProfileActivity screen = startNext(editor, ProfileActivity.class);
            type(screen, R.id.profile_et, position == 2 ? profile : skills);
            screen.findViewById(R.id.save_tv).performClick();
            reenter(editor);
        }
        if (letter) {
            // The last catalog row is the cover letter.
            row(catalog, catalog.getAdapter().getItemCount() - 1).performClick();
            CoverLetterActivity cover = startNext(editor, CoverLetterActivity.class);
            ((SwitchButton) cover.findViewById(R.id.enable_swb)).toggle(false);
            type(cover, R.id.name_et, "Charles");
            cover.findViewById(R.id.done_tv).performClick();
            reenter(editor);
        }
        editor.findViewById(R.id.save_tv).performClick();
        settle("the editor to write the PDF and close", editor::isFinishing);
        reenter(main);
        List<ZTBRESUME> all = resumes();
        // Waits until the main screen has one thumbnail per stored resume. The new resume is taken
        // as the last one queryResumes returns.
        settle("the main screen's thumbnails", () -> shown(main).size() == all.size());
        return all.get(all.size() - 1);
    }

    private static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        // Waits up to the settle limit for the row to be bound after the scroll.
        settle("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private PdfPreviewAcivity openPreview(MainActivity main, int position) throws InterruptedException {
        row(main.findViewById(R.id.mainpdf_rv), position).performClick();
        PdfPreviewAcivity preview = startNext(main, PdfPreviewAcivity.class);
        // The preview is ready once its adapter holds at least one page.
        settle("the preview's pages", () -> !shown(preview).isEmpty());
        return preview;
    }

    /** Picks a style in the preview's style dialog; with rebuilt, waits for the new pages. */
    private static void chooseStyle(PdfPreviewAcivity preview, int style, boolean rebuilt) throws InterruptedException {
        RecyclerView pages = preview.findViewById(R.id.preview_rv);
        RecyclerView.Adapter<?> before = pages.getAdapter();
        preview.findViewById(R.id.style_llayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(style).performClick();
        // A rebuild sets a new adapter on the page list, so a change of adapter identity marks the
        // new pages.
        if (rebuilt) settle("the preview of the new style", () -> pages.getAdapter() != before);
    }

    /** The page bitmaps the screen's list shows: first pages on the main screen, all pages in the preview. */
    @SuppressWarnings("unchecked")
    private static List<Bitmap> shown(Activity screen) {
        RecyclerView list = screen.findViewById(screen instanceof MainActivity ? R.id.mainpdf_rv : R.id.preview_rv);
        try {
            // The adapter's private pages list is read by reflection; a list with no adapter yet
            // counts as empty.
            return list.getAdapter() == null ? new ArrayList<>() : (List<Bitmap>) getField(list.getAdapter(), "pages");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int bottom(PdfPreviewAcivity preview) {
        // The last inked row of the first page, which moves as the content above it grows or
        // shrinks.
        return lastInkRow(shown(preview).get(0));
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A text of the dialog shown last. */
    private static String note(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }


    /** Two fingers put side by side on the list and spread apart. */
    private static void pinch(View view) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, view, 0));
        // The second finger is pointer index 1, shifted into the action's pointer bits, and lands
        // 20 px either side of the centre.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, view, 20));
        // Twelve moves spread the fingers from 30 to 140 px either side, 60 to 280 px apart.
        for (int spread = 30; spread <= 140; spread += 10) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, view, spread));
        }
    }

    private static MotionEvent touch(int action, int fingers, View view, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 goes left of the centre by the spread and finger 1 right, both at
            // mid-height.
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -spread : spread);
            coords[i].y = view.getHeight() / 2f;
        }
        // Down and event times are 0; the precisions are 1, and no device, flags or source are
        // set.
        return MotionEvent.obtain(0, 0, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels come row-major, so pixel (x, y) is at y * width + x.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static int[] drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view into a fresh bitmap of its own size, so zoom changes show up as changed
        // pixels.
        view.draw(new Canvas(bitmap));
        return pixels(bitmap);
    }

    private static boolean dark(int pixel) {
        // Dark when R+G+B is below 600 of a possible 765. Pure grey at 200 per channel sums to 600
        // and is not dark.
        return (pixel >> 16 & 0xff) + (pixel >> 8 & 0xff) + (pixel & 0xff) < 600;
    }

    /** Dark pixels of the page from row top to row bottom. */
    private static int ink(Bitmap page, int top, int bottom) {
        int[] all = pixels(page);
        int count = 0;
        // Covers rows top to bottom - 1 in full; with bottom 300 on a 1224-px-wide page, that is
        // indices 0 up to 367199.
        for (int i = top * page.getWidth(); i < bottom * page.getWidth(); i++) {
            if (dark(all[i])) count++;
        }
        return count;
    }

    /**
     * Bands of consecutive page rows (in page points' pixels) whose dark pixels between the
     * columns left and right (in points) fill more than the share fill of that width: {rows, ink}.
     */
    private static List<int[]> bands(Bitmap page, int left, int right, double fill) {
        // Pixels per point, taking the page as 612 pt wide. A 1224 px page gives 2, so columns
        // 150-559 pt cover pixels 300-1117.
        int scale = page.getWidth() / 612;
        List<int[]> bands = new ArrayList<>();
        int[] row = new int[page.getWidth()];
        int[] band = null;
        for (int y = 0; y < page.getHeight(); y++) {
            page.getPixels(row, 0, page.getWidth(), 0, y, page.getWidth(), 1);
            int ink = 0;
            for (int x = left * scale; x < right * scale; x++) if (dark(row[x])) ink++;
            // A row at or below the threshold ends the current band. With fill 0 any dark pixel
            // counts; with 0.99 over 818 px it takes more than 809.82.
            if (ink <= fill * (right - left) * scale) band = null;
            else if (band == null) bands.add(band = new int[]{1, ink});
            else {
                band[0]++;
                band[1] += ink;
            }
        }
        return bands;
    }

    private static int firstInkRow(Bitmap page) {
        int[] all = pixels(page);
        int i = 0;
        while (i < all.length - 1 && !dark(all[i])) i++;
        return i / page.getWidth();
    }

    /** The left edge (pt) of each line of text on a page drawn at 2 px per pt; thin rules are no lines. */
    private static List<Integer> lineStarts(Bitmap page) {
        int[] all = pixels(page);
        int width = page.getWidth();
        List<Integer> starts = new ArrayList<>();
        int run = 0, left = width;
        // The extra pass at y == height closes a run that reaches the page's bottom; the inner
        // loop reads no pixel there.
        for (int y = 0; y <= page.getHeight(); y++) {
            int first = width;
            for (int x = 0; y < page.getHeight() && x < width && first == width; x++) {
                if (dark(all[y * width + x])) first = x;
            }
            if (first < width) {
                run++;
                left = Math.min(left, first);
            } else {
                // A run of at least 6 inked rows counts as a line, so thinner rules are skipped.
                // Halving the leftmost pixel gives points at 2 px per pt.
                if (run >= 6) starts.add(left / 2);
                run = 0;
                left = width;
            }
        }
        return starts;
    }

    private static int lastInkRow(Bitmap page) {
        int[] all = pixels(page);
        int i = all.length - 1;
        while (i > 0 && !dark(all[i])) i--;
        return i / page.getWidth();
    }

    private static void save(Bitmap page, String name) throws Exception {
        // PNGs go to target/screenshots, made on first use.
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static ResumeDatabase db() {
        return ResumeDatabase.getInstance(app());
    }

    private static List<ZTBRESUME> resumes() {
        // Copies the query's result into a new list.
        return new ArrayList<>(db().queryResumes());
    }

    private static File pdfOf(ZTBRESUME resume) {
        // Each resume's PDF sits beside the database, named by its ZPDFNAME.
        return new File(DATABASES, resume.getZPDFNAME() + ".pdf");
    }
}
