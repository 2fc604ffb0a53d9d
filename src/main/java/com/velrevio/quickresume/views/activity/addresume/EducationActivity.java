/*
 * Adds or edits one education entry of a resume module: school, degree, major, a start month, an
 * end month and a description. The two months live in startMillis and endMillis. One popup with a
 * year wheel and a month wheel edits either month, chosen by pickerMode, and its listeners keep
 * the end from falling before the start. initFormatters sets default months, reads the keys from
 * the intent, loads the matching entry and snapshots its fields. The shown description is replaced
 * from the static pendingDescription on resume, and tapping it opens ProfileActivity with the
 * current extras. save updates or inserts the entry through dbHelper and raises Constants.IsChange
 * when the concatenated fields differ from the snapshot.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.DateFormatUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EducationActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    TextView titleView;
    TextView cancelView;
    TextView saveView;
    EditText schoolEdit;
    EditText degreeEdit;
    EditText majorEdit;
    TextView endTimeView;
    TextView startTimeView;
    TextView descriptionView;
    LinearLayout startTimeLayout;
    LinearLayout endTimeLayout;
    LinearLayout descriptionLayout;
    ScrollView scrollView;
    LinearLayout rootLayout;
    LinearLayout bottomLayout;
    Activity activity = this;
    LoopView yearPicker;
    LoopView monthPicker;
    /**
     * These are parallel lists. yearItems and monthItems hold the numeric values read back in
     * updatePickerDate, yearLabels and monthNames hold the text shown on the wheels, and the same
     * index selects both.
     */
    List<String> yearItems;
    List<String> monthItems;
    List<String> monthNames;
    List<String> yearLabels;
    int selectedYear;
    int selectedMonth;
    ImageView pickerDoneView;
    TextView pickerTitleView;
    /**
     * Built once in initPicker and reused for both dates; finish dismisses it if it is still
     * showing.
     */
    PopupWindow pickerPopup;
    View pickerView;
    /**
     * Appended to each year label; it stays empty except in Chinese and Japanese locales.
     */
    String yearSuffix = "";
    Bundle extras;
    /**
     * Key of the entry to edit; 0, also what Bundle.getInt returns for an absent key, makes save
     * insert a new entry.
     */
    int educationPk;
    /**
     * Start and end month as epoch milliseconds; they are shown through dateFormat and written as
     * text by save.
     */
    long startMillis;
    long endMillis;
    /**
     * Selects the date the popup edits: 1 for start, 2 for end. It is 0 until either row is
     * tapped, and while it is 0 the wheel listeners change no date.
     */
    int pickerMode;
    int modulePk;
    int moduleEnt;
    SimpleDateFormat dateFormat;
    List<ZTBPARENT> educations;
    ZTBPARENT currentEducation;
    /**
     * Shared scratch calendar. It gives the defaults and is then reused by updatePickerDate and
     * syncPickers, each of which sets it before reading it.
     */
    Calendar calendar;
    /**
     * Static, so it outlives this instance and is shared by all instances. It is read on resume
     * and on save, and cleared in onDestroy once the screen finishes.
     */
    static String pendingDescription;
    AlertDialog errorDialog;
    boolean firstPosition = true;
    TextView dialogTitleView;
    TextView dialogMessageView;
    TextView dialogOkView;
    View errorDialogView;
    StringBuilder originalText;
    StringBuilder currentText;

    @Override
    protected void initViews() {
        super.initViews();
        titleView = findViewById(R.id.title_tv);

        titleView.setSelected(true);

        cancelView = findViewById(R.id.cancel_tv);
        saveView = findViewById(R.id.save_tv);
        schoolEdit = findViewById(R.id.school_et);
        degreeEdit = findViewById(R.id.degree_et);
        majorEdit = findViewById(R.id.major_et);
        scrollView = findViewById(R.id.education_sv);

        startTimeView = findViewById(R.id.starttime_tv);
        endTimeView = findViewById(R.id.endtime_tv);

        descriptionView = findViewById(R.id.description_tv);
        startTimeLayout = findViewById(R.id.starttime_llayout);
        endTimeLayout = findViewById(R.id.endtime_llayout);
        descriptionLayout = findViewById(R.id.description_llayout);

        cancelView.setOnClickListener(this);

        saveView.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);

        rootLayout = findViewById(R.id.root_llayout);
        bottomLayout = findViewById(R.id.bottom_llayout);

        descriptionLayout.setOnClickListener(this);

        initPicker();

        setupKeyboardListener(this, pickerPopup, new EditText[]{schoolEdit, degreeEdit, majorEdit});
        setupErrorDialog();
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();
        dateFormat = DateFormatUtils.monthYearFormat();
        calendar = Calendar.getInstance();
        // These are defaults for a new entry: end is July of the current year and start is
        // September four years earlier, with the other fields taken from the current time.
        calendar.set(Calendar.MONTH, Calendar.JULY);
        endMillis = calendar.getTimeInMillis();
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 4);
        calendar.set(Calendar.MONTH,  Calendar.SEPTEMBER);
        startMillis = calendar.getTimeInMillis();
        extras = getIntent().getExtras();
        // Without extras no keys are read and educations stays null. The time rows then show no
        // month until a picker writes one, because only loadEducation fills them here.
        if (extras != null) {
            educationPk = extras.getInt("educationZPK");
            modulePk = extras.getInt("moduleZ_PK");
            moduleEnt = extras.getInt("moduleZ_ENT");
            if (extras.getInt("editModule") == 1) {
                titleView.setText(getString(R.string.EditEducation));
            } else {
                titleView.setText(getString(R.string.AddEducation));
            }
            loadEducation();
        }
        // Runs with or without extras, so both builders exist before checkChanged uses them.
        saveOriginalText();
    }

    private void loadEducation() {
        // Uses the first entry whose key matches. With no match the text fields stay empty and the
        // default months are shown.
        educations = dbHelper.queryParentsByModuleAndEnt(moduleEnt, modulePk);
        for (int i = 0; i < educations.size(); i++) {
            if (educations.get(i).getZ_PK() == educationPk) {
                currentEducation = educations.get(i);
                break;
            }
        }
        if (currentEducation != null) {
            schoolEdit.setText(currentEducation.getZSCHOOL());

            degreeEdit.setText(currentEducation.getZDEGREE());
            majorEdit.setText(currentEducation.getZMAJOR());

            descriptionView.setText(currentEducation.getZSTRING());

            // Each stored month text is parsed back to millis. If a parse throws, the months
            // already assigned are kept; for example, a good start with a bad end keeps the parsed
            // start and the default end, and both rows are still filled.
            try {
                startMillis = parseMonthYear(currentEducation.getZSTARTDATE());
                endMillis = parseMonthYear(currentEducation.getZENDDATE());

                startTimeView.setText(dateFormat.format(startMillis));
                endTimeView.setText(dateFormat.format(endMillis));
            } catch (Exception e) {
                e.printStackTrace();
                startTimeView.setText(dateFormat.format(startMillis));
                endTimeView.setText(dateFormat.format(endMillis));
            }
        } else {
            startTimeView.setText(dateFormat.format(startMillis));
            endTimeView.setText(dateFormat.format(endMillis));
        }
    }

    @Override
    public void finish() {
        // The popup is closed before the activity goes, so its window is not left showing over a
        // finishing activity.
        if (pickerPopup.isShowing()) {
            pickerPopup.dismiss();
        }
        super.finish();
        overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
    }

    private void initPicker() {
        // The popup spans the screen width and wraps its content height; its done icon is routed
        // to onClick.
        pickerView = LayoutInflater.from(this).inflate(R.layout.educationepoplayout, null);
        pickerTitleView = pickerView.findViewById(R.id.poptitle_tv);
        pickerDoneView = pickerView.findViewById(R.id.pickerdone_iv);
        pickerPopup = new PopupWindow(pickerView,ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
        pickerPopup.setAnimationStyle(R.style.PopupAnimation);


        pickerDoneView.setOnClickListener(this);
        initPickerData();
    }

    private void initPickerData() {
        yearItems = new ArrayList<String>();
        monthItems  = new ArrayList<String>();
        monthNames = new ArrayList<String>();
        yearLabels = new ArrayList<String>();

        // Compared as Locale.toString text such as zh_CN or ja_JP; the contains check for "zh"
        // also accepts any other Chinese variant, such as zh_TW.
        String systemLanage = SystemUtils.getSystemLocale().toString();
        SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMM", SystemUtils.getSystemLocale());
        Calendar calendar = Calendar.getInstance();

        // Chinese and Japanese locales show the year wheel first, with a year suffix
        if (systemLanage.equals(Locale.SIMPLIFIED_CHINESE.toString())
                || systemLanage.equals(Locale.JAPAN.toString())
                || systemLanage.indexOf("zh") != -1) {

            // These locales use the short month form and bind yearPicker to the year_lv wheel.
            // Other locales swap the two wheel views, so the month list goes into year_lv and the
            // year list into month_lv.
            monthNameFormat = new SimpleDateFormat("MMM", SystemUtils.getSystemLocale());
            yearPicker = pickerView.findViewById(R.id.year_lv);
            monthPicker = pickerView.findViewById(R.id.month_lv);
            yearSuffix = getString(R.string.year);
        } else {
            monthPicker = pickerView.findViewById(R.id.year_lv);
            yearPicker = pickerView.findViewById(R.id.month_lv);
        }


        // The day is set to 1 before each format, so a current day of 29 to 31 cannot roll a short
        // month such as February into the next one and repeat a name. Index i shows the locale
        // month name and reads back as the value i + 1.
        for (int i = 0; i < 12; i++) {
            calendar.set(Calendar.MONTH, i);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            monthItems.add(String.valueOf(i + 1));
            monthNames.add(monthNameFormat.format(calendar.getTimeInMillis()));
        }
        // Holds 300 years, from 1900 to 2199. A wheel index equals the year minus 1900, the offset
        // that syncPickers applies in reverse.
        for (int i = 0; i < 300; i++) {
            yearItems.add(String.valueOf(1900 + i));
            yearLabels.add(String.valueOf(1900 + i) + yearSuffix);
        }
        // The year wheel is set not to loop, so it stops at its ends; the month wheel wraps from
        // the last month to the first.
        setupLoopView(yearPicker, yearLabels, true, 15);
        setupLoopView(monthPicker, monthNames, false, 15);

        // After updatePickerDate writes the edited date, that date is clamped to the other one;
        // the other date never moves. Example: end is March and the start wheels move to May of
        // the same year, so start becomes May, is found later than end, and is set back to March,
        // with the wheels and the start row following.
        yearPicker.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updatePickerDate();
                if (pickerMode == 1) {
                    if (endMillis < startMillis) {
                        startMillis = endMillis;
                        syncPickers(startMillis);
                        startTimeView.setText(dateFormat.format(startMillis));
                    }
                } else if (pickerMode == 2) {
                    if (endMillis < startMillis) {
                        endMillis = startMillis;
                        syncPickers(endMillis);
                        endTimeView.setText(dateFormat.format(endMillis));
                    }
                }
            }
        });

        // Handled the same way as the year wheel, so a month change alone can also trigger the
        // clamp.
        monthPicker.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updatePickerDate();
                if (pickerMode == 1) {
                    if (endMillis < startMillis) {
                        startMillis = endMillis;
                        syncPickers(startMillis);
                        startTimeView.setText(dateFormat.format(startMillis));
                    }
                } else if (pickerMode == 2) {
                    if (endMillis < startMillis) {
                        endMillis = startMillis;
                        syncPickers(endMillis);
                        endTimeView.setText(dateFormat.format(endMillis));
                    }
                }
            }
        });
    }

    private void setupErrorDialog() {
        errorDialogView = getLayoutInflater().inflate(R.layout.errordialoglayout, null);
        dialogTitleView = errorDialogView.findViewById(R.id.dialogtitle_tv);
        dialogMessageView = errorDialogView.findViewById(R.id.dialogessage_tv);
        dialogOkView = errorDialogView.findViewById(R.id.dialogok_tv);
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so
        // only its OK view dismisses it.
        errorDialog = new AlertDialog.Builder(this, R.style.dialog)
                .setView(errorDialogView)
                .setCancelable(false)
                .create();
        dialogOkView.setOnClickListener(this);
    }

    private void updatePickerDate() {
        // getSelectedItem returns a wheel index, which the parallel lists turn into a value. For
        // example, month index 2 reads "3" and is set as Calendar month 2, because Calendar months
        // count from 0. Day 1 at 00:00:00 fixes the value to the start of that month.
        selectedYear = Integer.parseInt(yearItems.get(yearPicker.getSelectedItem()));
        selectedMonth = Integer.parseInt(monthItems.get(monthPicker.getSelectedItem()));
        if (pickerMode == 1) {
            calendar.set(selectedYear, selectedMonth - 1, 1, 0, 0, 0);
            startMillis = calendar.getTimeInMillis();
            startTimeView.setText(dateFormat.format(startMillis));
        } else if (pickerMode == 2) {
            calendar.set(selectedYear, selectedMonth - 1, 1, 0, 0, 0);
            endMillis = calendar.getTimeInMillis();
            endTimeView.setText(dateFormat.format(endMillis));
        }
    }

    private void setupLoopView(LoopView loopView, List<String> labels, boolean isYear, int textSize) {
        // isYear true calls setNotLoop on the wheel; the month wheel is left looping.
        loopView.setItems(labels);
        loopView.setItems(labels);
        loopView.setTextSize(textSize);
        if (isYear) {
            loopView.setNotLoop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A description held in the static field replaces the one loadEducation showed, each time
        // the screen comes back to the front.
        if (pendingDescription != null) {
            descriptionView.setText(pendingDescription);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_tv:
                finish();
                break;
            case R.id.dialogok_tv:
                errorDialog.dismiss();
                break;
            case R.id.description_llayout:
                // The incoming extras are reused, so the opened screen also gets the entry and
                // module keys, along with itemName and the current static description.
                if (extras == null) {
                    extras = new Bundle();
                }
                extras.putString("itemName", getString(R.string.Description));
                extras.putString("descriptionString", pendingDescription);
                openActivity(ProfileActivity.class, extras);
                overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first);
                break;
            case R.id.save_tv:
                save();
                break;
            case R.id.starttime_llayout:
                // pickerMode decides which date updatePickerDate and the wheel listeners write.
                // syncPickers then moves the wheels to the stored start month.
                pickerMode = 1;
                pickerTitleView.setText(getString(R.string.Start));
                SystemUtils.showPopupWindow(pickerPopup, startTimeLayout, this);
                syncPickers(startMillis);
                // bottomLayout is shown only while the popup is up. The 100 ms delay runs the
                // scroll after the visibility change has been posted, so fullScroll can reach the
                // added bottom space.
                if (pickerPopup.isShowing()) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 100);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.endtime_llayout:
                // Same flow as the start row, but with mode 2 and the end month; the popup is
                // anchored on the start row here as well.
                pickerMode = 2;
                pickerTitleView.setText(getString(R.string.End));
                SystemUtils.showPopupWindow(pickerPopup, startTimeLayout, this);
                syncPickers(endMillis);
                if (pickerPopup.isShowing()) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 100);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.pickerdone_iv:
                // Done only closes the popup and removes the bottom space; the dates were already
                // written as the wheels moved.
                pickerPopup.dismiss();
                bottomLayout.setVisibility(View.GONE);
                break;
            default: break;
        }
    }

    private void save() {
        // Edits skip the school check and are updated in place. The description is taken from the
        // shown text only when the static field is set; otherwise the stored description is kept.
        if (educationPk != 0) {
            currentEducation.setZMAJOR(majorEdit.getText().toString());
            currentEducation.setZSCHOOL(schoolEdit.getText().toString());
            currentEducation.setZDEGREE(degreeEdit.getText().toString());
            currentEducation.setZSORTDATE1(startMillis);
            currentEducation.setZSTARTDATE(formatMonthYear(startMillis));
            currentEducation.setZENDDATE(formatMonthYear(endMillis));

            if (pendingDescription != null) {
                currentEducation.setZSTRING(descriptionView.getText().toString());
            }
            dbHelper.updateParentEducation(currentEducation);
            checkChanged();
            finish();
        } else if (schoolEdit.getText().toString().isEmpty()) {
            // A zero-length school blocks only a new entry. The dialog gets the note title, the
            // message and an OK label, and nothing is saved.
            SystemUtils.setDialogSize(errorDialog, this, 0.8, 0.3, Gravity.CENTER);
            dialogTitleView.setText(getString(R.string.Note));
            dialogMessageView.setText(getString(R.string.Schoolcannotbeempty));
            dialogOkView.setText(getString(R.string.OK));
        } else {
            currentEducation = new ZTBPARENT();
            // New entries get Z_ENT 6 and are tied to the module key from the intent.
            currentEducation.setZ_ENT(6);
            currentEducation.setZREL_ALLMODULE(modulePk);
            try {
                // The new order is one more than the first loaded entry's order. An empty list
                // (IndexOutOfBoundsException) or a null list (no extras) falls back to 0.
                currentEducation.setZDISPLAYORDER(educations.get(0).getZDISPLAYORDER() + 1);
            } catch (Exception e) {
                currentEducation.setZDISPLAYORDER(0);
            }

            currentEducation.setZMAJOR(majorEdit.getText().toString());
            currentEducation.setZSCHOOL(schoolEdit.getText().toString());
            currentEducation.setZDEGREE(degreeEdit.getText().toString());
            // ZSORTDATE1 keeps the start as raw millis, while the start and end are also stored as
            // month-year text through formatMonthYear.
            currentEducation.setZSORTDATE1(startMillis);
            currentEducation.setZSTARTDATE(formatMonthYear(startMillis));
            currentEducation.setZENDDATE(formatMonthYear(endMillis));
            if (pendingDescription != null) {
                currentEducation.setZSTRING(pendingDescription);
            }
            dbHelper.insertParentEducation(currentEducation);
            checkChanged();
            finish();
        }
    }

    private void syncPickers(long millis) {
        // The year index is the year minus 1900, and the month index is Calendar.MONTH, which
        // counts from 0 and so matches monthItems; for example, Calendar month 8 sits at index 8
        // and reads "9".
        calendar.setTimeInMillis(millis);

        // Only the first call, for whichever date is opened first, uses setInitPosition; every
        // later call moves the wheels with setCurrentPosition.
        if (firstPosition) {
            firstPosition = false;
            yearPicker.setInitPosition(calendar.get(Calendar.YEAR) - 1900);
            monthPicker.setInitPosition(calendar.get(Calendar.MONTH));
        } else {
            yearPicker.setCurrentPosition(calendar.get(Calendar.YEAR) - 1900);
            monthPicker.setCurrentPosition(calendar.get(Calendar.MONTH));
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared so the next instance of this screen does not start with this one's description.
        // A screen destroyed only to be recreated (e.g. turned) keeps it.
        if (isFinishing()) {
            pendingDescription = null;
        }
        super.onDestroy();
    }

    private void saveOriginalText() {
        originalText = new StringBuilder();
        currentText = new StringBuilder();
        originalText.delete(0, originalText.length());
        if (currentEducation != null) {
            // The snapshot is the fields joined with no separator, with null fields reading as
            // "null"; with no loaded entry it stays empty.
            originalText.append(currentEducation.getZMAJOR() +
                    currentEducation.getZSCHOOL() +
                    currentEducation.getZDEGREE() +
                    currentEducation.getZSORTDATE1() +
                    currentEducation.getZSTARTDATE() +
                    currentEducation.getZENDDATE() +
                    currentEducation.getZSTRING());
        }
    }

    private void checkChanged() {
        currentText.delete(0, currentText.length());
        // For a new entry the snapshot is empty, while this string always holds at least the
        // sort-date number, so every insert raises the flag. The flag is only ever set here and
        // never cleared.
        currentText.append(currentEducation.getZMAJOR() +
                currentEducation.getZSCHOOL() +
                currentEducation.getZDEGREE() +
                currentEducation.getZSORTDATE1() +
                currentEducation.getZSTARTDATE() +
                currentEducation.getZENDDATE() +
                currentEducation.getZSTRING());
        if (!currentText.toString().equals(originalText.toString())){
            Constants.IsChange = true;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.educationlayout;
    }
}
