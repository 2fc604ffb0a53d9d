/*
 * Drives the resume editor through its own screens under Robolectric and reads back what the app
 * stored through ResumeDatabase. Each test opens the main screen, taps through to
 * AddResumeActivity and its section screens, types into fields or turns picker wheels, then
 * compares the stored values with a single '|'-joined string. Screen changes are done by hand: a
 * click is followed by starting the next activity and pausing the one below, and a screen that
 * finished itself is paused, stopped and destroyed before the one under it resumes. Stored values
 * are read reflectively from the first entry of a named section of the last resume in
 * queryResumes. The Gallery provider serves one picture file for the gallery-pick path.
 */
package com.velrevio.quickresume;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.suke.widget.SwitchButton;
import com.velrevio.quickresume.entity.*;
import com.velrevio.quickresume.utils.ResumeDatabase;
import com.velrevio.quickresume.views.activity.addresume.*;
import com.velrevio.quickresume.views.activity.editresume.EditResumeActivity;
import com.velrevio.quickresume.views.activity.main.MainActivity;
import com.weigan.loopview.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.*;
import java.text.SimpleDateFormat;
import java.time.*;
import java.util.*;
import java.util.function.BooleanSupplier;

/** Jobs 9-16: a resume made and filled from the app's own screens; its database across restarts. */
public class ResumeEditingTest extends AppTestCase
{
    /**
     * Titles of the editor rows from position 1 on, each followed by '|', exactly as rowTitles
     * builds them. Row 0 is the resume-name field, so openRow positions follow this list: 1 is
     * Basic Info, 2 is Profile, 4 is Education and 10 is Interests.
     */
    private static final String SECTIONS = "Basic Info|Profile|Job Objective|Education|Experience|Skills|Languages|Awards|References|Interests|Cover Letter|";
    /**
     * Main screen shared by a test's steps; newResume opens it on first use, and the restart test
     * replaces it with the screen of the new start.
     */
    private MainActivity main;

    /**
     * Checks the default rows, that saving writes <ZPDFNAME>.pdf into DATABASES, and that the main
     * screen then shows the saved name with its preview visible.
     */
    @Test
    public void newResumeGetsTheDefaultSectionsAndIsSavedAsPdfAndListed() {
        AddResumeActivity add = newResume();
        assertEquals(SECTIONS, rowTitles(add));
        ZTBRESUME saved = save(add, "Jane Doe CV");
        assertTrue(new File(DATABASES, saved.getZPDFNAME() + ".pdf").isFile());
        back(add, main);
        // The title is polled rather than asserted once, because the main screen may show it only
        // after queued work on the looper has run.
        settle("the title", () -> "Jane Doe CV".equals(text(main, R.id.title_tv)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.preview_llayout).getVisibility());
    }

    /**
     * The Profile text reaches the database before any save, so an unsaved resume already has
     * rows; confirming the leave dialog must remove the resume and its modules.
     */
    @Test
    public void newResumeWithoutNameIsRefusedAndLeavingItRollsEverythingBack() {
        AddResumeActivity add = newResume();
        write(openRow(add, 2, ProfileActivity.class), "Draft", R.id.done_tv, add);
        assertEquals("Draft", texts("Profile"));
        refused(add, R.id.save_tv, "Resume name cannot be empty.");
        // The key is read while the resume row still exists, so its module rows can be checked
        // after that row is gone.
        int pk = db().queryResumes().get(0).getZ_PK();
        click(add, R.id.cancel_tv);
        Dialog leave = ShadowDialog.getLatestDialog();
        assertEquals("The data will not be saved. Are you sure you want to leave?", text(leave, R.id.dialogmessage));
        click(leave, R.id.dialogConfirm_tv);
        assertTrue(add.isFinishing());
        assertTrue(db().queryResumes().isEmpty());
        assertTrue(db().queryModules(pk).isEmpty());
    }

    /**
     * Cancel on an unchanged resume must leave the PDF alone, while cancel after a rename stores
     * the new name and rewrites the file.
     */
    @Test
    public void existingResumeIsRenamedAndItsPdfRebuiltOnlyWhenChanged() {
        AddResumeActivity add = newResume();
        write(openRow(add, 2, ProfileActivity.class), "Ten years of Java", R.id.done_tv, add);
        File pdf = new File(DATABASES, save(add, "First").getZPDFNAME() + ".pdf");
        back(add, main);
        // With the modified time forced to 0, any later rewrite shows up as a time above 0.
        assertTrue(pdf.setLastModified(0));
        EditResumeActivity list = open(main, R.id.editfile_tv, EditResumeActivity.class);
        AddResumeActivity edit = openListRow(list, R.id.editresume_rv, R.id.editresume_iv, AddResumeActivity.class);
        assertEquals("Edit Resume", text(edit, R.id.title_tv));
        assertEquals(SECTIONS, rowTitles(edit));
        click(edit, R.id.cancel_tv);
        settle("the editor to close", edit::isFinishing);
        assertEquals("no change, no new PDF", 0, pdf.lastModified());
        back(edit, list);
        edit = openListRow(list, R.id.editresume_rv, R.id.editresume_iv, AddResumeActivity.class);
        // Row 0 of the editor holds the resume name, here "First" from the earlier save.
        assertEquals("First", text(row(edit, 0), R.id.itemright_et));
        type(row(edit, 0), R.id.itemright_et, "Second");
        click(edit, R.id.cancel_tv);
        settle("the editor to close", edit::isFinishing);
        assertEquals("Second", db().queryResumes().get(0).getZRESUMENAME());
        assertTrue("renamed, PDF rebuilt", pdf.lastModified() > 0);
    }

    /**
     * Fills Basic Info by typing, the date wheels and the camera, checks what is stored and shown
     * on return, then swaps the photo for a gallery pick.
     */
    @Test
    public void basicInfoIsTypedPickedAndPhotographedAndShownAgain() throws Exception {
        AddResumeActivity add = newResume();
        BasicinfoActivity basic = openRow(add, 1, BasicinfoActivity.class);
        type(basic, R.id.firstname_et, "Jane", R.id.lasttname_et, "Doe", R.id.phone_et, "2125550100", R.id.fax_et, "2125550199",
                R.id.street_et, "1 Main St", R.id.city_et, "Springfield", R.id.email_et, "jane.example.com");
        // An email without '@' makes Done show a note instead of closing the screen.
        refused(basic, R.id.basicdone_tv, "The email format is not correct.");
        type(basic, R.id.email_et, "jane@example.com");
        click(basic, R.id.birth_llayout);
        List<LoopView> wheels = wheels(R.id.month_lv);
        // For English the wheels run month, day, year; their first items show that the year wheel
        // starts at 1900, which is why the date helper subtracts 1900.
        assertEquals("English: month, day, year", "January|1|1900", first(wheels.get(0)) + "|" + first(wheels.get(1)) + "|" + first(wheels.get(2)));
        // Months are zero-based, so 2 turns the month wheel to March and the screen shows "Mar 15,
        // 1990".
        date(1990, 2, 15);
        assertEquals("Mar 15, 1990", text(basic, R.id.birthdate_tv));
        click(popup(), R.id.pickerdone_iv);
        // The camera permission is granted before the tap, so the capture intent is started
        // directly.
        ShadowActivity.IntentForResult camera = photo(basic, Manifest.permission.CAMERA, R.id.takephoto_tv);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test writes a JPEG to the output Uri named in the capture intent, then delivers
        // RESULT_OK as the camera app would.
        writeJpeg(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(basic).receiveResult(camera.intent, Activity.RESULT_OK, null);
        click(basic, R.id.basicdone_tv);
        back(basic, add);
        // The phone and fax are stored formatted, and the stored birth date has no space after the
        // comma, unlike the on-screen "Mar 15, 1990".
        assertEquals("Jane|Doe|(212) 555-0100|(212) 555-0199|jane@example.com|1 Main St|Springfield|Mar 15,1990", stored("BasicInfo",
                "ZFIRSTNAME", "ZLASTNAME", "ZPHOTONO", "ZFAX", "ZEMAIL", "ZADDRESS", "ZCITY", "ZBIRTHDATE"));
        // ZPHOTO holds only a name; the image file is <name>.jpg in DATABASES.
        File photo = new File(DATABASES, stored("BasicInfo", "ZPHOTO") + ".jpg");
        assertTrue(photo.isFile());

        // Reopening the screen must show the stored name and date again.
        basic = openRow(add, 1, BasicinfoActivity.class);
        assertEquals("Jane|Mar 15, 1990", text(basic, R.id.firstname_et) + "|" + text(basic, R.id.birthdate_tv));
        click(basic, R.id.photo_iv);
        // Deleting the photo from its dialog must also remove the .jpg file.
        click(ShadowDialog.getLatestDialog(), R.id.deletephoto_tv);
        assertFalse(photo.exists());
        ShadowActivity.IntentForResult gallery = photo(basic, Manifest.permission.READ_EXTERNAL_STORAGE, R.id.chosephoto_tv);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The picked file is written first and then assigned to Gallery.picture, which the
        // provider serves for every query and read.
        writeJpeg(Uri.fromFile(Gallery.picture = new File(app().getCacheDir(), "picked.jpg")));
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(basic).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        click(basic, R.id.basicdone_tv);
        back(basic, add);
        // On this second visit the date wheels were never opened, so saving must keep the date
        // stored the first time.
        assertEquals("untouched wheels keep the date", "Mar 15,1990", stored("BasicInfo", "ZBIRTHDATE"));
        String picked = stored("BasicInfo", "ZPHOTO");
        assertTrue(new File(DATABASES, picked + ".jpg").isFile());
        // The picked photo's name becomes the saved resume's ZPHOTONAME.
        assertEquals("the photo goes on the resume", picked, save(add, "With photo").getZPHOTONAME());
    }

    /**
     * Four sections share ProfileActivity; Skills and Interests close with save_tv, and Profile
     * and Job Objective with done_tv.
     */
    @Test
    public void profileObjectiveSkillsAndInterestsAreOneTextEach() {
        AddResumeActivity add = newResume();
        write(openRow(add, 10, ProfileActivity.class), "Chess", R.id.save_tv, add);
        ProfileActivity skills = openRow(add, 6, ProfileActivity.class);
        refused(skills, R.id.save_tv, "Skill cannot be empty.");
        write(skills, "Java", R.id.save_tv, add);
        write(openRow(add, 2, ProfileActivity.class), "Engineer", R.id.done_tv, add);
        write(openRow(add, 3, ProfileActivity.class), "Lead a team", R.id.done_tv, add);
        // texts reads ZSTRING from the first entry of each section in turn.
        assertEquals("Engineer|Lead a team|Java|Chess", texts("Profile", "JobObjective", "Skills", "Interests"));
        assertEquals("Engineer", text(openRow(add, 2, ProfileActivity.class), R.id.profile_et));
    }

    /**
     * Adds an education entry with months and a description, then edits it from the section's list
     * and checks that the sort key still follows the start month.
     */
    @Test
    public void educationEntryIsAddedAndEdited() {
        AddResumeActivity add = newResume();
        EducationActivity school = openRow(add, 4, EducationActivity.class);
        refused(school, R.id.save_tv, "School cannot be empty.");
        type(school, R.id.school_et, "MIT", R.id.degree_et, "BSc", R.id.major_et, "Physics");
        // Zero-based month 8 is September, stored as "Sep 2015"; 5 gives "Jun 2019".
        month(school, R.id.starttime_llayout, 2015, 8);
        month(school, R.id.endtime_llayout, 2019, 5);
        // The description is edited on its own ProfileActivity, which returns to the education
        // screen instead of the editor.
        write(open(school, R.id.description_llayout, ProfileActivity.class), "Optics lab", R.id.done_tv, school);
        click(school, R.id.save_tv);
        back(school, add);
        assertEquals("MIT|BSc|Physics|Sep 2015|Jun 2019|Optics lab", stored("Education", "ZSCHOOL", "ZDEGREE", "ZMAJOR", "ZSTARTDATE", "ZENDDATE", "ZSTRING"));

        // Once an entry exists, row 4 opens EducationListActivity; view id 0 taps the first list
        // row itself.
        school = openListRow(openRow(add, 4, EducationListActivity.class), R.id.education_rv, 0, EducationActivity.class);
        assertEquals("MIT", text(school, R.id.school_et));
        type(school, R.id.degree_et, "MSc");
        click(school, R.id.save_tv);
        assertEquals("MSc", stored("Education", "ZDEGREE"));
        // ZSORTDATE1 holds epoch milliseconds, and formatting it with "MMM yyyy" must give the
        // start month.
        long sortKey = entries("Education").get(0).getZSORTDATE1();
        assertEquals("the start stays the sort key", "Sep 2015", new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(sortKey));
    }

    @Test
    public void educationStartNeverComesAfterItsEnd() {
        EducationActivity school = openRow(newResume(), 4, EducationActivity.class);
        // A new entry's end defaults to July of the current year, as this assertion expects.
        String end = "Jul " + LocalDate.now().getYear();
        assertEquals(end, text(school, R.id.endtime_tv));
        // Year index 2199 - 1900 = 299; a start after the default end is pulled back to that end.
        month(school, R.id.starttime_llayout, 2199, 6);
        assertEquals("a start after the end drops to it", end, text(school, R.id.starttime_tv));
        month(school, R.id.starttime_llayout, 2000, 2);
        // With the start at Mar 2000, an end of Mar 1990 is raised to Mar 2000.
        month(school, R.id.endtime_llayout, 1990, 2);
        assertEquals("an end before the start rises to it", "Mar 2000", text(school, R.id.endtime_tv));
    }

    /**
     * Adds an experience entry whose duration is derived from its months, then marks it as the
     * current job.
     */
    @Test
    public void experienceEntryWithDurationAndCurrentJob() {
        AddResumeActivity add = newResume();
        ExperienceActivity job = openRow(add, 5, ExperienceActivity.class);
        write(open(job, R.id.description_llayout, ProfileActivity.class), "Built rockets", R.id.done_tv, job);
        // Recreating the activity is what a screen rotation does; the description written before
        // it must survive.
        job = (ExperienceActivity) controllerOf(job).recreate().get(); // the phone is turned: the description stays
        refused(job, R.id.save_tv, "Position cannot be empty.");
        type(job, R.id.position_et, "Engineer");
        refused(job, R.id.save_tv, "Company cannot be empty.");
        type(job, R.id.company_et, "Acme", R.id.location_et, "Boston");
        // Jan 2018 to Mar 2020 is the duration stored below, "2 years 2 months"; ZCURENTJOB stays
        // 0.
        month(job, R.id.starttime_llayout, 2018, 0);
        month(job, R.id.endtime_llayout, 2020, 2);
        click(job, R.id.save_tv);
        back(job, add);
        assertEquals("Engineer|Acme|Boston|Jan 2018|Mar 2020|0|2 years 2 months|Built rockets", stored("Experience",
                "ZPOSITION", "ZCOMPANY", "ZLOCATION", "ZSTART", "ZEND", "ZCURENTJOB", "ZWORKTIME", "ZSTRING"));

        job = openListRow(openRow(add, 5, EducationListActivity.class), R.id.education_rv, 0, ExperienceActivity.class);
        assertEquals("Acme", text(job, R.id.company_et));
        ((SwitchButton) job.findViewById(R.id.work_swb)).toggle();
        idle(1000);
        assertEquals(View.GONE, job.findViewById(R.id.endtime_llayout).getVisibility());
        click(job, R.id.save_tv);
        // The expected duration runs from 1 Jan 2018 to today, and "s" is added only above one
        // month; for example, 6 years 1 month gives "6 years 1 month".
        Period sofar = Period.between(LocalDate.of(2018, 1, 1), LocalDate.now());
        assertEquals("a current job lasts until today", "1|Present|" + sofar.getYears() + " years " + sofar.getMonths()
                + " month" + (sofar.getMonths() > 1 ? "s" : ""), stored("Experience", "ZCURENTJOB", "ZEND", "ZWORKTIME"));
    }

    /**
     * Adds an award with a name, a description that survives recreation, and a date from the
     * wheels.
     */
    @Test
    public void awardWithNameDateAndDescription() {
        AddResumeActivity add = newResume();
        AddAwardActivity award = openRow(add, 8, AddAwardActivity.class);
        refused(award, R.id.save_tv, "Name cannot be empty.");
        type(award, R.id.awardname_et, "Best Paper");
        write(open(award, R.id.description_llayout, ProfileActivity.class), "For the compiler", R.id.done_tv, award);
        award = (AddAwardActivity) controllerOf(award).recreate().get(); // the phone is turned: the description stays
        click(award, R.id.date_llayouy);
        // Zero-based month 3 is April, shown as "Apr 20, 2016" and stored as "Apr 20,2016".
        date(2016, 3, 20);
        assertEquals("Apr 20, 2016", text(award, R.id.date_tv));
        click(award, R.id.save_tv);
        back(award, add);
        assertEquals("Best Paper|Apr 20,2016|For the compiler", stored("Awards", "ZNAME", "ZDATE", "ZSTRING"));
    }

    /**
     * The proficiency wheel's item 4 is shown with spaces but stored with them removed.
     */
    @Test
    public void languageWithProficiencyFromTheWheel() {
        AddResumeActivity add = newResume();
        AddLanguageActivity language = openRow(add, 7, AddLanguageActivity.class);
        refused(language, R.id.save_tv, "Language name cannot be empty.");
        type(language, R.id.language_et, "French");
        click(language, R.id.proficiency_llayouy);
        pick(wheels(R.id.languagepop_lv).get(0), 4);
        assertEquals("Full professional proficiency", text(language, R.id.proficiency_tv));
        click(language, R.id.save_tv);
        back(language, add);
        assertEquals("French|Fullprofessionalproficiency", stored("Languages", "ZLANGUAGENAME", "ZPROFICIENCY"));
    }

    /**
     * Resetting process state, dropping the activity controllers and running the application's
     * onCreate again amounts to a fresh app start over the same files.
     */
    @Test
    public void savedResumeIsStillThereWhenTheAppStartsAgain() throws Exception {
        AddResumeActivity add = newResume();
        write(openRow(add, 2, ProfileActivity.class), "Kept", R.id.done_tv, add);
        save(add, "Kept CV");
        resetProcessState();
        controllers.clear();
        app().onCreate();
        main = openMainScreen();
        settle("the title", () -> "Kept CV".equals(text(main, R.id.title_tv)));
        assertEquals("Kept", texts("Profile"));
    }

    /**
     * Before the main screen opens, dbReady is false and the database instance accepts no writes:
     * insert returns 0. The same instance must then work once the main screen has opened.
     */
    @Test
    public void databaseOpenedBeforeTheFirstRunCopyWorksOnceTheCopyArrives() {
        ResumeDatabase early = db();
        assertFalse(QuickApplication.dbReady);
        assertEquals("nothing to write to yet", 0L, (long) early.insertResume(new ZTBRESUME()));
        assertTrue(early.queryResumes().isEmpty());
        main = openMainScreen();
        assertSame(early, db());
        newResume();
        assertEquals(1, early.queryResumes().size());
    }

    // ---- helpers ----

    /** The device's media store as a gallery pick reaches it: one picture, its path and its bytes. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by a test before registering the provider; each query and openFile use this file
         * whatever Uri is asked for.
         */
        static File picture;
        /**
         * One row with only the DATA column, holding the file's path.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY); }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Runs the main looper and its clock (delayed work, layout passes) until the condition holds. */
    private static void settle(String what, BooleanSupplier condition) {
        // The limit is 30 seconds of real time, while each round advances the looper clock by 50
        // ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /**
     * Reflective read that turns any checked exception into an AssertionError, so callers need no
     * throws clause.
     */
    private static Object field(Object target, String name) {
        try { return getField(target, name); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static ResumeDatabase db() { return ResumeDatabase.getInstance(app()); }

    /**
     * The last resume in queryResumes is taken as the one under test; its module whose ZNAME
     * equals the section gives the entries.
     */
    private static List<ZTBPARENT> entries(String section) {
        List<ZTBRESUME> resumes = db().queryResumes();
        for (ZTBALLMODULE module : new ArrayList<>(db().queryModules(resumes.get(resumes.size() - 1).getZ_PK()))) {
            if (section.equals(module.getZNAME())) return new ArrayList<>(db().queryParents(module.getZ_PK()));
        }
        // Reached when the resume has no module of that name.
        throw new AssertionError("no section " + section);
    }

    /**
     * Looks up the section again for each field and reads it from the first entry. For example,
     * stored("Awards", "ZNAME", "ZDATE") gives "Best Paper|Apr 20,2016"; String.valueOf writes a
     * null as "null".
     */
    private static String stored(String section, String... fields) {
        StringJoiner values = new StringJoiner("|");
        for (String name : fields) values.add(String.valueOf(field(entries(section).get(0), name)));
        return values.toString();
    }

    private static String texts(String... sections) {
        StringJoiner texts = new StringJoiner("|");
        for (String section : sections) texts.add(stored(section, "ZSTRING"));
        return texts.toString();
    }

    /**
     * Opens the main screen only on first use, then taps add to get a fresh editor.
     */
    private AddResumeActivity newResume() {
        if (main == null) main = openMainScreen();
        return open(main, R.id.addfile_iv, AddResumeActivity.class);
    }

    /**
     * Types the name into row 0, saves, waits for the editor to finish, and checks that the last
     * listed resume carries that name.
     */
    private static ZTBRESUME save(AddResumeActivity add, String name) {
        type(row(add, 0), R.id.itemright_et, name);
        click(add, R.id.save_tv);
        settle("the editor to close", add::isFinishing);
        List<ZTBRESUME> resumes = db().queryResumes();
        ZTBRESUME saved = resumes.get(resumes.size() - 1);
        assertEquals(name, saved.getZRESUMENAME());
        return saved;
    }

    /**
     * Types the text, closes with the given button and returns to the screen under it; the button
     * must make the screen finish itself.
     */
    private void write(ProfileActivity screen, String text, int button, Activity under) {
        type(screen, R.id.profile_et, text);
        click(screen, button);
        back(screen, under);
    }

    private <T extends Activity> T open(Activity from, int viewId, Class<T> next) {
        click(from, viewId);
        return opened(from, next);
    }

    /**
     * Starts the activity the click requested, then pauses the screen it came from, as a real
     * transition would.
     */
    private <T extends Activity> T opened(Activity from, Class<T> next) {
        T screen = startNext(from, next);
        controllerOf(from).pause();
        idle(100);
        return screen;
    }

    /**
     * View id 0 clicks the row view itself.
     */
    private <T extends Activity> T openRow(Activity from, int position, Class<T> next) {
        click(row(from, position), 0);
        return opened(from, next);
    }

    /** Taps the first row of a list, or the view viewId in it. */
    private <T extends Activity> T openListRow(Activity from, int listId, int viewId, Class<T> next) {
        click(row(from.findViewById(listId), 0), viewId);
        return opened(from, next);
    }

    /** The screen closed itself; the one under it comes back. */
    private void back(Activity closed, Activity under) {
        // Fails if the screen did not finish; otherwise it runs the closed screen's remaining
        // lifecycle so that its stop and destroy work happens before the lower screen resumes.
        assertTrue(closed.getClass().getSimpleName() + " stayed open", closed.isFinishing());
        controllerOf(closed).pause().stop().destroy();
        controllerOf(under).resume();
        idle(100);
    }

    /**
     * Accepts an Activity, whose catalog_rv is used, or a RecyclerView. Scrolling and then idling
     * lays the row out; without that, rows off screen have no holder and the assertion fails.
     */
    private static View row(Object screen, int position) {
        RecyclerView list = screen instanceof Activity ? ((Activity) screen).findViewById(R.id.catalog_rv) : (RecyclerView) screen;
        list.scrollToPosition(position);
        idle(50);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String rowTitles(Activity screen) {
        StringBuilder titles = new StringBuilder();
        // Starts at 1 to skip the name row, which has no title.
        for (int i = 1; i < ((RecyclerView) screen.findViewById(R.id.catalog_rv)).getAdapter().getItemCount(); i++) {
            titles.append(text(row(screen, i), R.id.itemleft_tv)).append('|');
        }
        return titles.toString();
    }

    /** The view id in an Activity, Dialog, PopupWindow or View; id 0 is the view itself. */
    private static View view(Object in, int id) {
        if (in instanceof Activity) return ((Activity) in).findViewById(id);
        if (in instanceof Dialog) return ((Dialog) in).findViewById(id);
        if (in instanceof PopupWindow) return ((PopupWindow) in).getContentView().findViewById(id);
        // For a View, id 0 returns that view itself.
        return id == 0 ? (View) in : ((View) in).findViewById(id);
    }

    private static void click(Object in, int id) {
        // performClick returns true only if a click listener ran, so a tap on a view with no
        // listener fails here.
        assertTrue(view(in, id).performClick());
        idle(400);
    }

    /**
     * Pairs are read two at a time: an Integer id and then its String text.
     */
    private static void type(Object in, Object... idsAndTexts) { // id, text, id, text...
        for (int i = 0; i < idsAndTexts.length; i += 2) ((EditText) view(in, (Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    private static String text(Object in, int id) { return ((TextView) view(in, id)).getText().toString(); }

    /** Tapping the view shows the note (closed with its OK) and the screen stays. */
    private static void refused(Activity screen, int id, String note) {
        // Taps, expects a showing dialog with the note, closes it with OK, and checks the screen
        // did not finish.
        click(screen, id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no note shown", dialog != null && dialog.isShowing());
        assertEquals(note, text(dialog, R.id.dialogessage_tv));
        click(dialog, R.id.dialogok_tv);
        assertFalse(screen.isFinishing());
    }

    private static PopupWindow popup() { // the picker on screen
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue("no picker shown", popup != null && popup.isShowing());
        return popup;
    }

    /** The wheels of the picker on screen, left to right (the row holding the view oneId). */
    private static List<LoopView> wheels(int oneId) {
        // All children of the row holding oneId are taken as the wheels, so that row must contain
        // LoopViews only.
        ViewGroup row = (ViewGroup) view(popup(), oneId).getParent();
        List<LoopView> wheels = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) wheels.add((LoopView) row.getChildAt(i));
        return wheels;
    }

    /**
     * Reads the wheel's private items list to get its first entry.
     */
    private static Object first(LoopView wheel) { return ((List<?>) field(wheel, "items")).get(0); }

    /**
     * The permission is granted before the tap so the chosen action starts its intent directly;
     * the started intent is returned for the test to answer.
     */
    private static ShadowActivity.IntentForResult photo(Activity basic, String permission, int choice) {
        shadowOf(app()).grantPermissions(permission);
        click(basic, R.id.photo_iv);
        click(ShadowDialog.getLatestDialog(), choice);
        return shadowOf(basic).getNextStartedActivityForResult();
    }

    /** Turns a wheel to an item, as a drag would: the wheel reports the new selection. */
    private static void pick(LoopView wheel, int index) {
        // Moving the wheel this way does not report the selection by itself, so the wheel's stored
        // listener is called with the same zero-based index.
        wheel.setCurrentPosition(index);
        ((OnItemSelectedListener) field(wheel, "listener")).onItemSelected(index);
        idle(300);
    }

    /**
     * Wheel 2 is the year, 0 the month and 1 the day; for 1990, 2, 15 the indices are 90, 2 and
     * 14.
     */
    private static void date(int year, int month, int day) {
        List<LoopView> wheels = wheels(R.id.month_lv);
        pick(wheels.get(2), year - 1900);
        pick(wheels.get(0), month);
        pick(wheels.get(1), day - 1);
    }

    /** Opens a start/end month picker (months left, years right in English) and picks year, then month. */
    private static void month(Activity screen, int rowId, int year, int month) {
        click(screen, rowId);
        List<LoopView> wheels = wheels(R.id.month_lv);
        // In this picker the year wheel is at index 1, so 2015 turns it to index 115.
        pick(wheels.get(1), year - 1900);
        pick(wheels.get(0), month);
        click(popup(), R.id.pickerdone_iv);
    }

    /**
     * Writes a 60 by 80 single-colour JPEG at quality 90 through the content resolver, which opens
     * both the file Uri and the camera's output Uri.
     */
    private static void writeJpeg(Uri target) throws Exception {
        Bitmap picture = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFC87828);
        try (OutputStream out = app().getContentResolver().openOutputStream(target)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
