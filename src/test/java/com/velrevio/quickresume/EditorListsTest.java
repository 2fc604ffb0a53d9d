/*
 * Drives the resume editor's list screens under Robolectric the way a person would. It taps rows,
 * types into fields, and drags and swipes with synthetic touch events, then checks both what the
 * screens show and what the app's SQLite tables hold. Each test starts resumes through newResume
 * and moves between activities with open and back, which pause, stop, restart and resume the
 * controllers in device order. An editor is ended with save, which waits until its PDF is written.
 * The list helpers run the looper with idle so that rows are laid out and animations end before
 * each check. rows queries the app's own connection, so writes made by the screens show up at
 * once.
 */
package com.velrevio.quickresume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.utils.ResumeDatabase;
import com.velrevio.quickresume.views.activity.addresume.*;
import com.velrevio.quickresume.views.activity.editresume.EditResumeActivity;
import com.velrevio.quickresume.views.activity.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs 17-22: references, cover letter, custom modules, entry lists, module sort, resume list. */
public class EditorListsTest extends AppTestCase
{
    // Rows of a new resume's catalog: 0 is its name, 11 the cover letter (a custom module goes before it).
    static final int REFERENCES = 9, COVER = 11;
    /**
     * Every entry list, whatever its module, shows its entries in this RecyclerView. swipeDelete
     * and the list checks use it for references and custom modules alike.
     */
    static final int LIST = R.id.education_rv;

    /**
     * Opened by the first newResume and kept for the rest of the test. openResumeList uses it
     * without a null check, so every test makes a resume before opening the resume list.
     */
    MainActivity main;

    @Test
    public void referenceChecksItsFieldsAndIsSavedWithComments() throws Exception {
        AddResumeActivity add = newResume("Ref resume");
        AddReferenceActivity ref = tapRow(add, REFERENCES, AddReferenceActivity.class);
        // Each refused save shows the first rule that fails. With every field empty the name is
        // reported; once a name is typed, the company; once both are present, the email format.
        assertEquals(app().getString(R.string.Namecannotbeempty), saveRefused(ref));
        type(ref, R.id.name_et, "Ann Lee");
        assertEquals(app().getString(R.string.Companycannotbeempty), saveRefused(ref));
        type(ref, R.id.company_et, "Acme");
        type(ref, R.id.email_et, "ann.acme.com");
        assertEquals(app().getString(R.string.TheEmailformatisnotcorrect), saveRefused(ref));
        type(ref, R.id.email_et, "ann@acme.com");
        // Typed as ten bare digits; the stored row below reads it back formatted as (555)
        // 123-4567.
        type(ref, R.id.phone_et, "5551234567");
        ref.findViewById(R.id.comments_llayout).performClick();
        ProfileActivity comments = open(ref, ProfileActivity.class);
        type(comments, R.id.profile_et, "Knew me for years");
        comments.findViewById(R.id.done_tv).performClick();
        back(comments, ref);
        ref.findViewById(R.id.save_tv).performClick();
        back(ref, add);
        save(add, main);
        // Entity 9 in ZTB_PARENT holds references, as in the entry-list test. The comment text
        // typed on the ProfileActivity lands in ZSTRING of the same row.
        assertEquals("Ann Lee|Acme|ann@acme.com|(555) 123-4567|Knew me for years",
                rows("SELECT ZPERSONNAME, ZCOMPANYNAME, ZEMAIL1, ZPHONE, ZSTRING FROM ZTB_PARENT WHERE Z_ENT = 9"));
    }

    @Test
    public void coverLetterIsOneRowKeptAcrossVisits() throws Exception {
        AddResumeActivity add = newResume("Cover resume");
        CoverLetterActivity cover = tapRow(add, COVER, CoverLetterActivity.class);
        type(cover, R.id.name_et, "Bo");
        type(cover, R.id.city_et, "Austin");
        // A down-and-up touch pair switches the letter on. The catalog row then reads ON, and the
        // stored ZENABLE is 1.
        tap(cover.findViewById(R.id.enable_swb));
        cover.findViewById(R.id.letter_llayout).performClick();
        LetterActivity letter = open(cover, LetterActivity.class);
        // The letter screen opens with the salutation prefilled from R.string.Dear.
        assertEquals(app().getString(R.string.Dear), text(letter, R.id.dear_et));
        type(letter, R.id.dear_et, "Dear Bo,");
        type(letter, R.id.letter_et, "I would like the job.");
        type(letter, R.id.letterend_et, "Best,\nAnn");
        letter.findViewById(R.id.done_tv).performClick();
        back(letter, cover);
        cover.findViewById(R.id.done_tv).performClick();
        back(cover, add);
        // The catalog row for the cover letter reports the switch's state on its right.
        assertEquals(app().getString(R.string.ON), text(row(add, R.id.catalog_rv, COVER), R.id.itemright_tv));

        // The second visit edits the same letter. Its fields come back filled, and the final query
        // finds a single entity-5 row with the later text.
        cover = tapRow(add, COVER, CoverLetterActivity.class);
        assertEquals("Austin", text(cover, R.id.city_et));
        assertEquals("I would like the job.", text(cover, R.id.letter_tv));
        cover.findViewById(R.id.letter_llayout).performClick();
        letter = open(cover, LetterActivity.class);
        type(letter, R.id.letter_et, "I would love the job.");
        letter.findViewById(R.id.done_tv).performClick();
        back(letter, cover);
        // The recreated instance replaces cover, because the old one is destroyed by recreate.
        cover = (CoverLetterActivity) controllerOf(cover).recreate().get(); // the phone is turned: the new text stays
        cover.findViewById(R.id.done_tv).performClick();
        back(cover, add);
        save(add, main);
        assertEquals("1|Bo|Austin|Dear Bo,|I would love the job.|Best,\nAnn",
                rows("SELECT ZENABLE, ZFIRSTNAME1, ZCITY1, ZATTRIBUTE, ZSTRING, ZATTRIBUTE1 FROM ZTB_PARENT WHERE Z_ENT = 5"));
    }

    /** Also: an entry edited in a saved resume rebuilds its PDF. */
    @Test
    public void customModuleWithIconAndEditedEntries() throws Exception {
        AddResumeActivity add = newResume("Custom resume");
        add.findViewById(R.id.addmodule_iv).performClick();
        RuntimeEnvironment.setQualifiers("+land"); // the grid cannot show all 20 icons at once
        AddModuleActivity module = open(add, AddModuleActivity.class);
        // The module-name rule uses the shared cannotbeempty text, formatted with the field's
        // label.
        assertEquals(app().getString(R.string.cannotbeempty, app().getString(R.string.ModuleName)), saveRefused(module));
        type(module, R.id.name_et, "Projects");
        GridView icons = module.findViewById(R.id.module_gv);
        // Picks the icon at grid position 10. The final query checks ZIMAGE against the name this
        // choice stores.
        icons.performItemClick(icons.getChildAt(10), 10, 10);
        module.findViewById(R.id.save_tv).performClick();
        // Back to portrait, so the rest of the test runs in the default orientation.
        RuntimeEnvironment.setQualifiers("+port");
        back(module, add);
        // The new module takes the cover letter's old row, and the cover letter moves one row
        // down.
        assertEquals("Projects", text(row(add, R.id.catalog_rv, COVER), R.id.itemleft_tv));
        // While the module has no entries, its row opens the entry screen directly. After one is
        // saved, the same row opens EducationListActivity, as in the second visit below.
        DiyModuleActivity entry = tapRow(add, COVER, DiyModuleActivity.class);
        assertEquals(app().getString(R.string.cannotbeempty, "Projects"), saveRefused(entry));
        type(entry, R.id.content_et, "Built a robot");
        entry.findViewById(R.id.save_tv).performClick();
        back(entry, add);
        save(add, main);

        EditResumeActivity resumes = openResumeList();
        // One unchanged pass through the saved resume's editor comes first; only then are the
        // PDF's bytes read as the baseline for the entry edit.
        save(edit(resumes), resumes);
        // The PDF lives beside the database, named by ZPDFNAME. rows returns one bare value here
        // because the table holds a single resume.
        File pdf = new File(DATABASES, rows("SELECT ZPDFNAME FROM ZTB_RESUME") + ".pdf");
        byte[] before = Files.readAllBytes(pdf.toPath());
        add = edit(resumes);
        EducationListActivity list = tapRow(add, COVER, EducationListActivity.class);
        assertEquals("Built a robot", titles(list, LIST, R.id.parent_tv, 0));
        row(list, LIST, 0).performClick();
        entry = open(list, DiyModuleActivity.class);
        assertEquals("Built a robot", text(entry, R.id.content_et));
        type(entry, R.id.content_et, "Built two robots");
        entry.findViewById(R.id.save_tv).performClick();
        back(entry, list);
        assertEquals("Built two robots", titles(list, LIST, R.id.parent_tv, 0));
        list.findViewById(R.id.done_tv).performClick();
        back(list, add);
        save(add, resumes);
        // Joins the custom module to its entries. Entity 2 rows are its entries, ZDIY is 1 for a
        // user-made module, and ZIMAGE is the icon picked above.
        assertEquals("1|icon_projects2x|Projects|Built two robots", rows("SELECT m.ZDIY, m.ZIMAGE, m.ZNAME, p.ZSTRING"
                + " FROM ZTB_ALLMODULE m JOIN ZTB_PARENT p ON p.ZREL_ALLMODULE = m.Z_PK WHERE p.Z_ENT = 2"));
        assertFalse("the PDF was not rebuilt", Arrays.equals(before, Files.readAllBytes(pdf.toPath())));
    }

    @Test
    public void entryListAddsEditsReordersAndDeletes() throws Exception {
        AddResumeActivity add = newResume("List resume");
        // The first reference is added from the catalog. While a module is empty, its row goes
        // straight to the add screen.
        addReference(tapRow(add, REFERENCES, AddReferenceActivity.class), "Ann", "Acme", add);
        EducationListActivity list = tapRow(add, REFERENCES, EducationListActivity.class);
        list.findViewById(R.id.additem_iv).performClick();
        AddReferenceActivity ref = open(list, AddReferenceActivity.class);
        assertEquals(app().getString(R.string.AddReference), text(ref, R.id.title_tv));
        addReference(ref, "Bob", "Beta", list);
        // The newer entry is listed first, so Bob comes before Ann.
        assertEquals("Bob|Ann", titles(list, LIST, R.id.top_tv, 0));

        row(list, LIST, 1).performClick();
        ref = open(list, AddReferenceActivity.class);
        assertEquals("Ann", text(ref, R.id.name_et));
        // Reusing addReference on the opened entry retypes both fields and saves over Ann's row
        // instead of adding a new one.
        addReference(ref, "Ann", "Acme Inc", list);
        assertEquals("Acme Inc", text(row(list, LIST, 1), R.id.bottom_tv));

        // order_iv turns sort mode on here; the second tap below turns it off.
        list.findViewById(R.id.order_iv).performClick();
        row(list, LIST, 0).performClick();
        // peekNextStartedActivity leaves the queue untouched, so a start here would still be
        // pending for the next open.
        assertNull("a tap in sort mode opens nothing", shadowOf(list).peekNextStartedActivity());
        drag(list, LIST, 0, 1);
        list.findViewById(R.id.order_iv).performClick();
        assertEquals("Ann|Bob", titles(list, LIST, R.id.top_tv, 0));
        // Display order is stored descending from the top of the list: after the drag, Ann at the
        // top holds 1 and Bob holds 0.
        assertEquals("Ann|1\nBob|0", rows("SELECT ZPERSONNAME, ZDISPLAYORDER FROM ZTB_PARENT WHERE Z_ENT = 9 ORDER BY 2 DESC"));

        swipeDelete(list, 0);
        assertEquals("Bob", titles(list, LIST, R.id.top_tv, 0));
        swipeDelete(list, 0);
        // The second delete empties the table, so rows returns an empty string.
        assertEquals("", rows("SELECT Z_PK FROM ZTB_PARENT WHERE Z_ENT = 9"));
        String title = app().getString(R.string.References);
        assertEquals(View.VISIBLE, list.findViewById(R.id.nodata_tv).getVisibility());
        // NodataTips takes the module's title twice, here References for both arguments.
        assertEquals(app().getString(R.string.NodataTips, title, title), text(list, R.id.nodata_tv));
    }

    /**
     * Also: after a hide and a move, a new resume's rows still open their own modules; a hide in a
     * saved resume, left by the system back button, rebuilds its PDF.
     */
    @Test
    public void modulesReorderHideShowAndDelete() throws Exception {
        AddResumeActivity add = newResume("Sort resume");
        add.findViewById(R.id.addmodule_iv).performClick();
        AddModuleActivity module = open(add, AddModuleActivity.class);
        type(module, R.id.name_et, "Projects");
        module.findViewById(R.id.save_tv).performClick();
        back(module, add);
        add.findViewById(R.id.orderitem_iv).performClick();
        SortActivity sort = open(add, SortActivity.class);
        // The sort list holds the movable modules only: neither Basic Info nor the cover letter,
        // with the new custom module last.
        assertEquals("Profile|Job Objective|Education|Experience|Skills|Languages|Awards|References|Interests|Projects",
                titles(sort, R.id.sort_srv, R.id.sortitem_tv, 0));
        // Moves Projects above Interests, so Interests becomes row 9.
        drag(sort, R.id.sort_srv, 9, 8);
        // Row 1 hides Job Objective. Row 4 is tapped twice, hiding and then showing Skills again,
        // so Skills ends with ZHIDDEN 0.
        for (int position : new int[] {1, 4, 4}) {
            row(sort, R.id.sort_srv, position).findViewById(R.id.sortitem_flayout).performClick();
        }
        row(sort, R.id.sort_srv, 9).findViewById(R.id.delete_iv).performClick();
        // Row 9 is Interests after the drag. Its delete button opens the swipe menu, and
        // tapMenuDelete confirms, so Interests leaves the table.
        tapMenuDelete(sort, R.id.sort_srv, 9);
        sort.findViewById(R.id.done_tv).performClick();
        back(sort, add);
        // Stored names have no spaces, unlike the titles. Projects keeps display order 10 even
        // with Interests gone, and only Job Objective is hidden.
        assertEquals("JobObjective|3|1\nSkills|6|0\nProjects|10|0", rows("SELECT ZNAME, ZDISPLAYORDER, ZHIDDEN FROM ZTB_ALLMODULE"
                + " WHERE ZNAME IN ('JobObjective', 'Skills', 'Interests', 'Projects') ORDER BY ZDISPLAYORDER"));
        // Skipping row 0, the name field, the catalog lists the visible modules. Job Objective is
        // gone and Projects sits just before Cover Letter.
        assertEquals("Basic Info|Profile|Education|Experience|Skills|Languages|Awards|References|Projects|Cover Letter",
                titles(add, R.id.catalog_rv, R.id.itemleft_tv, 1));

        // Catalog row 9 is now Projects. The entry screen it opens and the list it opens next both
        // show that module's own entry.
        DiyModuleActivity entry = tapRow(add, 9, DiyModuleActivity.class);
        type(entry, R.id.content_et, "Robot");
        entry.findViewById(R.id.save_tv).performClick();
        back(entry, add);
        EducationListActivity list = tapRow(add, 9, EducationListActivity.class);
        assertEquals("Robot", titles(list, LIST, R.id.parent_tv, 0));
        list.findViewById(R.id.done_tv).performClick();
        back(list, add);
        save(add, main);

        EditResumeActivity resumes = openResumeList();
        File pdf = new File(DATABASES, rows("SELECT ZPDFNAME FROM ZTB_RESUME") + ".pdf");
        // A modification time of 0 makes any rewrite of the file visible in the final check.
        assertTrue(pdf.setLastModified(0));
        add = edit(resumes);
        add.findViewById(R.id.orderitem_iv).performClick();
        sort = open(add, SortActivity.class);
        // Row 0 of the sort list is Profile; the tap hides it.
        row(sort, R.id.sort_srv, 0).findViewById(R.id.sortitem_flayout).performClick();
        // Leaves through the system back button rather than Done, which still has to keep the hide
        // and mark the PDF for rebuilding.
        sort.onBackPressed();
        back(sort, add);
        save(add, resumes);
        assertTrue("a hide left by the back button rebuilds the PDF", pdf.lastModified() > 0);
    }

    @Test
    public void resumeListReordersDeletesWithItsPdfAndOpensOne() throws Exception {
        save(newResume("First"), main);
        save(newResume("Second"), main);
        EditResumeActivity list = openResumeList();
        int rv = R.id.editresume_rv;
        assertEquals("First|Second", titles(list, rv, R.id.resumename_tv, 0));
        // Dragging row 0 past row 1 swaps the two resumes, both on screen and in ZDISPLAYORDER.
        drag(list, rv, 0, 1);
        assertEquals("Second|First", titles(list, rv, R.id.resumename_tv, 0));
        // Ordering by ZDISPLAYORDER ascending gives the on-screen order, so the resume list counts
        // upward from the top, unlike the entry list.
        assertEquals("Second\nFirst", rows("SELECT ZRESUMENAME FROM ZTB_RESUME ORDER BY ZDISPLAYORDER"));
        File pdf = new File(DATABASES, rows("SELECT ZPDFNAME FROM ZTB_RESUME WHERE ZRESUMENAME = ?", "Second") + ".pdf");
        assertTrue(pdf.isFile());
        // The row's delete button opens its swipe menu, and tapMenuDelete taps the menu's Delete.
        row(list, rv, 0).findViewById(R.id.delete_iv).performClick();
        tapMenuDelete(list, rv, 0);
        assertEquals("First", titles(list, rv, R.id.resumename_tv, 0));
        assertEquals("First", rows("SELECT ZRESUMENAME FROM ZTB_RESUME"));
        // Deleting a resume also removes its PDF file from disk.
        assertFalse(pdf.exists());
        AddResumeActivity add = edit(list);
        assertEquals(app().getString(R.string.EditResume), text(add, R.id.title_tv));
        assertEquals("First", text(row(add, R.id.catalog_rv, 0), R.id.itemright_et));
    }

    private AddResumeActivity newResume(String name) {
        if (main == null) {
            main = openMainScreen();
        }
        main.findViewById(R.id.addfile_iv).performClick();
        AddResumeActivity add = open(main, AddResumeActivity.class);
        ((EditText) row(add, R.id.catalog_rv, 0).findViewById(R.id.itemright_et)).setText(name);
        return add;
    }

    /** Save (Done on an opened resume) waits for the PDF; then the screen under comes back. */
    private void save(AddResumeActivity add, Activity under) {
        // A new resume shows save_tv. An opened resume hides it and is closed with cancel_tv,
        // which serves as Done and also rebuilds the PDF.
        add.findViewById(add.findViewById(R.id.save_tv).isShown() ? R.id.save_tv : R.id.cancel_tv).performClick();
        // The editor finishes only once its PDF is written. The loop runs the looper in 200 ms
        // steps so that completion can reach the activity, and fails after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!add.isFinishing()) {
            assertTrue("the resume's PDF was not written", System.currentTimeMillis() < end);
            idle(200);
        }
        back(add, under);
    }

    /** The main screen's edit button, tapped again if an interstitial took the tap. */
    private EditResumeActivity openResumeList() {
        // Tries up to three taps and stops as soon as a start is pending. idle lets an
        // interstitial take a tap and close before the next try.
        for (int i = 0; i < 3 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            main.findViewById(R.id.editfile_tv).performClick();
            idle(500);
        }
        return open(main, EditResumeActivity.class);
    }

    private AddResumeActivity edit(EditResumeActivity resumes) {
        row(resumes, R.id.editresume_rv, 0).findViewById(R.id.editresume_iv).performClick();
        return open(resumes, AddResumeActivity.class);
    }

    private void addReference(AddReferenceActivity ref, String name, String company, Activity under) {
        type(ref, R.id.name_et, name);
        type(ref, R.id.company_et, company);
        ref.findViewById(R.id.save_tv).performClick();
        back(ref, under);
    }

    private <T extends Activity> T tapRow(Activity from, int position, Class<T> next) {
        row(from, R.id.catalog_rv, position).performClick();
        return open(from, next);
    }

    /** Starts what the activity asked for over it: the old one pauses and stops, as on a device. */
    private <T extends Activity> T open(Activity from, Class<T> next) {
        // Pausing before the start gives the device order, where the old screen pauses before the
        // new one is created.
        controllerOf(from).pause();
        T started = startNext(from, next);
        // MainActivity.onStop asks for the device's running tasks; the host has none.
        if (!(from instanceof MainActivity)) {
            controllerOf(from).stop();
        }
        return started;
    }

    /** The finished activity goes, and the one under it comes back to the front. */
    private void back(Activity finished, Activity under) {
        assertTrue(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing());
        controllerOf(finished).pause();
        (under instanceof MainActivity ? controllerOf(under) : controllerOf(under).restart()).resume();
        // The finished screen stops and is destroyed only after the one under it resumes, as on a
        // device.
        controllerOf(finished).stop().destroy();
        idle(100);
    }

    /** The row's view at an adapter position, scrolled into sight and laid out. */
    static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // Scrolling first makes the adapter bind the row. The idle lets layout run, so
        // findViewHolderForAdapterPosition finds its holder.
        list.scrollToPosition(position);
        idle(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** The text of one view in each row of a list, from row skip on, joined by '|'. */
    static String titles(Activity activity, int listId, int textId, int skip) {
        // Waits for pending item animations to end, so the list shows its final rows.
        idle(1100);
        StringBuilder out = new StringBuilder();
        // The item count is read on every pass, and each row is scrolled into sight through row,
        // so lists longer than the screen are read whole.
        for (int i = skip; i < ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount(); i++) {
            out.append(i == skip ? "" : "|").append(text(row(activity, listId, i), textId));
        }
        return out.toString();
    }

    /** A finger presses the row long, drags it past the other row's place and lets go. */
    static void drag(Activity activity, int listId, int from, int to) {
        RecyclerView list = activity.findViewById(listId);
        View source = row(activity, listId, from), target = row(activity, listId, to);
        // Touches the centre of the source row.
        float x = source.getWidth() / 2f, y = source.getTop() + source.getHeight() / 2f;
        // Goes 1.4 times the gap between the rows so the source passes the target's place. Rows
        // 100 px apart give dy 140, reached in ten moves of 14 px.
        float dy = (target.getTop() - source.getTop()) * 1.4f;
        long t = SystemClock.uptimeMillis();
        touch(list, t, t, ACTION_DOWN, x, y);
        // The 800 ms hold, with no movement, is what turns the touch into a long press and starts
        // the drag.
        idle(800);
        for (int i = 1; i <= 10; i++) {
            touch(list, t, SystemClock.uptimeMillis(), ACTION_MOVE, x, y + dy * i / 10);
            idle(50);
        }
        touch(list, t, SystemClock.uptimeMillis(), ACTION_UP, x, y + dy);
        idle(1100);
    }

    /** A finger swipes an entry left to show its menu, then taps the menu's Delete. */
    static void swipeDelete(Activity activity, int position) {
        RecyclerView list = activity.findViewById(LIST);
        View row = row(activity, LIST, position);
        // Starts at 90% of the row's width and moves 6% per step over ten steps, ending at 30%. A
        // 1000 px row is dragged from 900 to 300.
        float x = row.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f, step = row.getWidth() * 0.06f;
        long t = SystemClock.uptimeMillis();
        touch(list, t, t, ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(list, t, t + 10 * i, ACTION_MOVE, x - step * i, y);
        }
        touch(list, t, t + 120, ACTION_UP, x - step * 10, y);
        tapMenuDelete(activity, LIST, position);
    }

    /** When the row's swipe menu is open (its scroll moves as the list is drawn), a finger taps Delete. */
    static void tapMenuDelete(Activity activity, int listId, int position) {
        View list = activity.findViewById(listId);
        Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        // Each draw, after 500 ms of looper time, lets the menu's scroll advance toward its open
        // position. Three rounds bring it fully open before the tap.
        for (int i = 0; i < 3; i++) {
            idle(500);
            list.draw(new Canvas(bitmap));
        }
        ViewGroup menu = row(activity, listId, position).findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right);
        // The first child of the right-hand swipe menu is its Delete item.
        menu.getChildAt(0).performClick();
        idle(1100);
    }

    static void touch(View view, long down, long at, int action, float x, float y) {
        // The obtained event carries the down time, which a gesture shares, and its own event
        // time, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    /** A finger's short tap on a view. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events sit 5 px inside the view's top-left corner, 50 ms apart, which is short
        // enough to count as a tap.
        touch(view, t, t, ACTION_DOWN, 5, 5);
        touch(view, t, t + 50, ACTION_UP, 5, 5);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        // Searches the whole window, so views outside the content area are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Save is refused: the screen stays and its note says why (read, then closed with OK). */
    static String saveRefused(Activity activity) {
        activity.findViewById(R.id.save_tv).performClick();
        // A refused save keeps the screen open.
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog returns the last dialog made, so it must still be showing to belong to
        // this refusal.
        assertTrue("no note shown", dialog != null && dialog.isShowing());
        String message = ((TextView) dialog.findViewById(R.id.dialogessage_tv)).getText().toString();
        // OK closes the note, so the next refusal is read from a fresh dialog.
        dialog.findViewById(R.id.dialogok_tv).performClick();
        return message;
    }

    /** The rows a query gives on the app's own connection: a line each, columns joined by '|'. */
    static String rows(String sql, String... args) throws Exception {
        // Reads the singleton's private database field by reflection, so the query sees exactly
        // what the screens wrote on that connection.
        SQLiteDatabase db = (SQLiteDatabase) getField(ResumeDatabase.getInstance(app()), "database");
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are joined by '|' and rows start on a new line once text exists; a
                    // null column appends "null". Two rows of two columns give "Ann|1\nBob|0", and
                    // an empty result gives "".
                    out.append(i > 0 ? "|" : out.length() > 0 ? "\n" : "").append(c.getString(i));
                }
            }
        }
        return out.toString();
    }
}
