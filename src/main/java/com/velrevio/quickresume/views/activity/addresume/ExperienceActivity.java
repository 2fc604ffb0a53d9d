/*
 * Edits or creates one work-experience entry of a resume module. initViews wires the form, the
 * year/month wheel popup and the error dialog. initFormatters then reads the extras, loads the
 * matching stored entry into the fields and snapshots its values. Start and end dates are kept as
 * millisecond timestamps and set through one shared popup; the where field picks which date it
 * edits, and its wheel listeners stop end from falling before start. On save, position and company
 * are required, dbHelper updates or inserts the entry, and a comparison with the snapshot sets
 * Constants.IsChange before the screen closes.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.os.Bundle;
import android.os.Handler;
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
import com.velrevio.quickresume.utils.DateUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.suke.widget.SwitchButton;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ExperienceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Every entry loaded for this module and entity type. Its first element sets the display order
     * of a newly inserted entry.
     */
    List<ZTBPARENT> experienceList;
    ZTBPARENT currentExperience;
    Bundle bundle;
    /**
     * Z_PK of the entry to edit, read from the "educationZPK" extra. A value of 0, which is also
     * what a missing extra gives, makes save insert a new entry instead of updating.
     */
    int experiencePk;
    int moduleZ_PK;
    int moduleZ_ENT;

    /**
     * Both begin at the current time and are replaced by the stored dates or by picker choices.
     * sdf formats them for the labels, and formatMonthYear formats them for storage.
     */
    long startMillis;
    long endMillis;
    /**
     * Shared scratch calendar for scrollPickerTo and readPickerSelection, which each set it fully
     * before reading it.
     */
    Calendar calendar;
    /**
     * originalData holds the snapshot from takeSnapshot, and checkedData holds the values rebuilt
     * in checkChanged; the two are compared as strings.
     */
    StringBuilder originalData;
    StringBuilder checkedData;
    View errorDialogView;
    TextView dialogTitleView;
    TextView dialogMessageView;
    TextView dialogOkView;
    AlertDialog dialog;
    /**
     * This is static, so it outlives the instance. It is only read here and reset in onDestroy once the screen finishes. A
     * non-null value replaces the entry's text on save.
     */
    static String description;
    LinearLayout bottomLayout;
    LinearLayout rootLayout;
    Handler handler4 = new Handler();
    View pickerView;
    TextView pickerTitleView;
    ImageView pickerDoneView;
    PopupWindow pickerPopup;
    /**
     * Values of where. They tell the wheel listeners and readPickerSelection which date the popup
     * is editing. Until a date row is tapped, where is 0, so a wheel change is read but applied to
     * neither date.
     */
    private static final int START = 1;
    private static final int END = 2;
    int where;
    LinearLayout startTimeLayout;
    LinearLayout endTimeLayout;

    SimpleDateFormat sdf;
    int selectedYear;
    int selectedMonth;
    LoopView yearPicker;
    LoopView monthPicker;
    // display labels shown in the pickers
    List<String> yearLabels;
    List<String> monthLabels;
    // numeric values behind the picker items
    List<String> monthItems;
    List<String> yearItems;
    /**
     * True until scrollPickerTo first runs. That first call positions the wheels with
     * setInitPosition, and later calls use setCurrentPosition.
     */
    boolean IsFirstPop = true;
    /**
     * Suffix appended to every year label. It stays empty except for Chinese and Japanese locales.
     */
    String yearString = "";


    @Override
    protected int getLayoutId() {
        return R.layout.experiencelayout;
    }

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initViews() {
        // Binds every form view and routes all row, save and cancel clicks to the single onClick
        // handler.
        super.initViews();

        title_tv = findViewById(R.id.title_tv);
        save_tv = findViewById(R.id.save_tv);
        cancel_tv = findViewById(R.id.cancel_tv);

        position_et = findViewById(R.id.position_et);
        company_et = findViewById(R.id.company_et);
        location_et = findViewById(R.id.location_et);
        description_tv = findViewById(R.id.description_tv);
        experience_sv = findViewById(R.id.experience_sv);
        rootLayout = findViewById(R.id.root_llayout);

        starttime_tv = findViewById(R.id.starttime_tv);
        endtime_tv = findViewById(R.id.endtime_tv);
        experienceWork_swb = findViewById(R.id.work_swb);

        position_llayout = findViewById(R.id.position_llayout);
        company_llayout = findViewById(R.id.company_llayout);
        location_llayout = findViewById(R.id.location_llayout);
        description_llayout = findViewById(R.id.description_llayout);
        startTimeLayout = findViewById(R.id.starttime_llayout);
        endTimeLayout = findViewById(R.id.endtime_llayout);
        bottomLayout = findViewById(R.id.bottom_llayout);

        save_tv.setOnClickListener(this);
        cancel_tv.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        description_llayout.setOnClickListener(this);
        position_llayout.setOnClickListener(this);
        location_llayout.setOnClickListener(this);
        company_llayout.setOnClickListener(this);

        initPicker();
        setupErrorDialog();
        // initPicker must run before this line, because it creates the pickerPopup handed to the
        // keyboard listener here.
        setupKeyboardListener(this, pickerPopup, new EditText[]{position_et, location_et, company_et});

        // A current job hides the end row. On save it stores the SavePresent text as its end, and
        // its work time runs up to now.
        experienceWork_swb.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    endTimeLayout.setVisibility(View.GONE);
                    IsCurrentJob = true;
                } else {
                    endTimeLayout.setVisibility(View.VISIBLE);
                    IsCurrentJob = false;
                }
            }
        });
    }

    /**
     * Builds the error dialog once; saveExperience reuses it and only changes its texts. Because
     * it is not cancelable, back and outside taps leave it open, and only the OK view, routed
     * through onClick, dismisses it.
     */
    private void setupErrorDialog() {
        errorDialogView = getLayoutInflater().inflate(R.layout.errordialoglayout, null);
        dialogTitleView = errorDialogView.findViewById(R.id.dialogtitle_tv);
        dialogMessageView = errorDialogView.findViewById(R.id.dialogessage_tv);
        dialogOkView = errorDialogView.findViewById(R.id.dialogok_tv);

        dialog = new AlertDialog.Builder(this, R.style.dialog)
                .setView(errorDialogView)
                .setCancelable(false)
                .create();
        dialogOkView.setOnClickListener(this);
    }

    @Override
    protected void initFormatters() {
        // Uses title_tv and the other views bound in initViews, so those views must be bound
        // before this runs.
        super.initFormatters();

        sdf = DateFormatUtils.monthYearFormat();
        calendar = Calendar.getInstance();
        endMillis = calendar.getTimeInMillis();
        startMillis = calendar.getTimeInMillis();

        // Without extras no entry is loaded and experiencePk stays 0, so save inserts. The date
        // labels then keep their layout text.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            experiencePk = bundle.getInt("educationZPK");
            moduleZ_PK = bundle.getInt("moduleZ_PK");
            moduleZ_ENT = bundle.getInt("moduleZ_ENT");
            //set title
            if (bundle.getInt("editModule") == 1) {
                title_tv.setText(getString(R.string.EditExperience));
            } else {
                title_tv.setText(getString(R.string.AddExperience));
            }
            loadExperience();
        }
        // Must run after loadExperience so the snapshot holds the stored values. When no entry
        // matched, the snapshot stays empty.
        takeSnapshot();
    }

    //load experience if there are ones
    private void loadExperience() {
        // Finds the entry whose Z_PK equals experiencePk. If none matches, currentExperience stays
        // null and only the date labels are filled.
        experienceList = dbHelper.queryParentsByModuleAndEnt(moduleZ_ENT, moduleZ_PK);
        for (int i = 0; i < experienceList.size(); i++) {
            if (experienceList.get(i).getZ_PK() == experiencePk) {
                currentExperience = experienceList.get(i);
                break;
            }
        }

        if (currentExperience != null) {
            position_et.setText(currentExperience.getZPOSITION());
            company_et.setText(currentExperience.getZCOMPANY());
            location_et.setText(currentExperience.getZLOCATION());

            // A missing or unparseable start date falls back to the current time.
            if (currentExperience.getZSTART() == null) {
                startMillis = System.currentTimeMillis();
            } else {
                try {
                    startMillis = parseMonthYear(currentExperience.getZSTART());
                } catch (Exception e) {
                    e.printStackTrace();
                    startMillis = System.currentTimeMillis();
                }
            }

            // An end stored as the SavePresent text, or missing, is shown as the current time.
            if (currentExperience.getZEND() == null || currentExperience.getZEND().equals(getString(R.string.SavePresent))) {
                endMillis = System.currentTimeMillis();
            } else {
                try {
                    endMillis = parseMonthYear(currentExperience.getZEND());
                } catch (Exception e) {
                    e.printStackTrace();
                    endMillis = System.currentTimeMillis();
                }
            }

            description_tv.setText(currentExperience.getZSTRING());

            // ZCURENTJOB is stored as "0" or "1". Any other number leaves the switch and
            // IsCurrentJob as they were. For "1" the end row is hidden here as well.
            if (Integer.valueOf(currentExperience.getZCURENTJOB()) == 0) {
                experienceWork_swb.setChecked(false);
                IsCurrentJob = false;
            } else if (Integer.valueOf(currentExperience.getZCURENTJOB()) == 1) {
                experienceWork_swb.setChecked(true);
                IsCurrentJob = true;
                endTimeLayout.setVisibility(View.GONE);
            }
        }

        // The labels are filled whether or not a matching entry was found; with no match, both
        // show the current month.
        starttime_tv.setText(sdf.format(startMillis));
        endtime_tv.setText(sdf.format(endMillis));

    }

    TextView title_tv;
    TextView save_tv;
    TextView cancel_tv;
    TextView description_tv;
    LinearLayout location_llayout;
    LinearLayout position_llayout;
    LinearLayout company_llayout;
    LinearLayout description_llayout;
    EditText position_et;
    EditText company_et;
    EditText location_et;
    ScrollView experience_sv;
    TextView starttime_tv;
    TextView endtime_tv;
    SwitchButton experienceWork_swb;
    boolean IsCurrentJob;

    /**
     * Full-width popup holding the two wheels. Its done icon closes it through onClick.
     */
    private void initPicker() {
        pickerView = LayoutInflater.from(this).inflate(R.layout.educationepoplayout, null);
        pickerTitleView = pickerView.findViewById(R.id.poptitle_tv);
        pickerDoneView = pickerView.findViewById(R.id.pickerdone_iv);

        pickerPopup = new PopupWindow(pickerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pickerPopup.setAnimationStyle(R.style.PopupAnimation);
        pickerDoneView.setOnClickListener(this);
        initLoopView();
    }

    private void initLoopView() {
        yearPicker = pickerView.findViewById(R.id.year_lv);
        monthPicker = pickerView.findViewById(R.id.month_lv);

        yearItems = new ArrayList<>();
        monthItems = new ArrayList<>();
        monthLabels = new ArrayList<>();
        yearLabels = new ArrayList<>();

        // Simplified Chinese, Japan, or any locale string containing "zh" keeps years on the
        // year_lv view. These locales use short month names in the system locale and add the year
        // suffix. All other locales get full English month names.
        String locale = SystemUtils.getSystemLocale().toString();
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();

        if (locale.equals(Locale.SIMPLIFIED_CHINESE.toString()) || locale.equals(Locale.JAPAN.toString()) || (locale.indexOf("zh") != -1)) {
            monthFormat = new SimpleDateFormat("MMM", SystemUtils.getSystemLocale());
            yearPicker = pickerView.findViewById(R.id.year_lv);
            monthPicker = pickerView.findViewById(R.id.month_lv);
            yearString = getString(R.string.year);
        } else {
            // swap the columns: years go to the month_lv view, months to the year_lv view
            monthPicker = pickerView.findViewById(R.id.year_lv);
            yearPicker = pickerView.findViewById(R.id.month_lv);
        }

        // 300 years, 1900 through 2199. A year's index is year minus 1900, so 2015 sits at index
        // 115.
        int start = 1900;
        for (int i = 0; i < 12; i++) {
            cal.set(Calendar.MONTH, i);
            // Setting the day to 1 keeps today's day, for example the 31st, from pushing a short
            // month such as February into March when it is formatted.
            cal.set(Calendar.DATE, 1);
            // Index i stands for month i + 1 in monthItems, while monthLabels holds its display
            // name.
            monthItems.add(String.valueOf(i + 1));
            monthLabels.add(monthFormat.format(cal.getTimeInMillis()));
        }

        for (int i = 0; i < 300; i++) {
            yearItems.add(String.valueOf(start + i));
            yearLabels.add(String.valueOf(start + i) + yearString);
        }

        // The year wheel does not wrap around, while the month wheel wraps from December back to
        // January. Both use text size 15.
        setupLoop(yearPicker, yearLabels, true, 15);
        setupLoop(monthPicker, monthLabels, false, 15);

        // Writes both wheels into the date being edited, then clamps it. If start passes end,
        // start is set back to end. If end falls before start, end is raised to start. In either
        // case the wheels scroll to the clamped value. Example: with end in March 2020, choosing
        // May 2021 as start snaps start and the wheels back to March 2020.
        yearPicker.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                readPickerSelection();
                if (where == START) {
                    if (endMillis < startMillis) {
                        startMillis = endMillis;
                        scrollPickerTo(startMillis);
                        starttime_tv.setText(sdf.format(startMillis));
                    }
                } else if (where == END) {
                    if (endMillis < startMillis) {
                        endMillis = startMillis;
                        scrollPickerTo(endMillis);
                        endtime_tv.setText(sdf.format(endMillis));
                    }
                }
            }
        });

        // Same read-and-clamp as the year wheel, so turning either column keeps start no later
        // than end.
        monthPicker.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                readPickerSelection();
                if (where == START) {
                    if (endMillis < startMillis) {
                        startMillis = endMillis;
                        scrollPickerTo(startMillis);
                        starttime_tv.setText(sdf.format(startMillis));
                    }
                } else if (where == END) {
                    if (endMillis < startMillis) {
                        endMillis = startMillis;
                        scrollPickerTo(endMillis);
                        endtime_tv.setText(sdf.format(endMillis));
                    }
                }
            }
        });
    }

    /**
     * Both wheels are positioned from one timestamp. The year index assumes the 1900 base of
     * yearItems, so the year must lie in 1900–2199 to land inside the list.
     */
    private void scrollPickerTo(long millis) {
        // Example: June 2015 gives year index 115 and month index 5.
        calendar.setTimeInMillis(millis);
        if (IsFirstPop) {
            IsFirstPop = false;
            yearPicker.setInitPosition(calendar.get(Calendar.YEAR) - 1900);
            monthPicker.setInitPosition(calendar.get(Calendar.MONTH));
        } else {
            yearPicker.setCurrentPosition(calendar.get(Calendar.YEAR) - 1900);
            monthPicker.setCurrentPosition(calendar.get(Calendar.MONTH));
        }
    }

    /**
     * A noLoop value of true turns off wrap-around.
     */
    private void setupLoop(LoopView loopView, List<String> objects, boolean noLoop, int size) {
        loopView.setItems(objects);
        loopView.setItems(objects);
        loopView.setTextSize(size);
        if (noLoop) {
            loopView.setNotLoop();
        }
    }

    private void readPickerSelection() {
        // The wheel indexes map through yearItems and monthItems. This works in every locale
        // because yearPicker and monthPicker already point at the views that hold those columns.
        selectedYear = Integer.parseInt(yearItems.get(yearPicker.getSelectedItem()));
        selectedMonth = Integer.parseInt(monthItems.get(monthPicker.getSelectedItem()));
        if (where == START) {
            // monthItems holds "1".."12" but Calendar months are 0-based, so for example "3"
            // (March) becomes 2.
            calendar.set(selectedYear, selectedMonth - 1, 1, 0, 0, 0);
            startMillis = calendar.getTimeInMillis();
            starttime_tv.setText(sdf.format(startMillis));
        } else if (where == END) {
            // Like the start date, the end is set to the first of the chosen month at midnight.
            calendar.set(selectedYear, selectedMonth - 1, 1, 0, 0, 0);
            endMillis = calendar.getTimeInMillis();
            endtime_tv.setText(sdf.format(endMillis));
        }
    }

    @Override
    protected void onResume() {
        // Also runs on return from the description editor, so text edited there appears here.
        super.onResume();

        // show the edited description
        if (description != null) {
            description_tv.setText(description);
        }
    }

    @Override
    public void finish() {
        // Closes an open picker before the activity goes, so the popup does not stay attached to
        // the closing window, and then plays the closing animation.
        if (pickerPopup.isShowing()) {
            pickerPopup.dismiss();
        }
        super.finish();
        overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
    }

    @Override
    public void onClick(View v) {
        // A single handler for the form rows, the save and cancel buttons, the popup's done icon
        // and the dialog's OK view.
        switch (v.getId()) {
            case R.id.save_tv:
                saveExperience();
                break;
            case R.id.cancel_tv:
                finish();
                break;
            case R.id.position_llayout:
                SystemUtils.focusAndShowKeyboard(this, position_et);
                break;
            case R.id.company_llayout:
                SystemUtils.focusAndShowKeyboard(this, company_et);
                break;
            case R.id.location_llayout:
                SystemUtils.focusAndShowKeyboard(this, location_et);
                break;
            case R.id.description_llayout:
                // The incoming extras bundle is reused (a new one when the screen came without
                // extras) to pass the item name and current description to the editor.
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString("itemName", getString(R.string.Description));
                bundle.putString("descriptionString", description);
                openActivity(ProfileActivity.class, bundle);
                overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first);
                break;
            // Sets where before showing the popup, so later wheel events write to the start date.
            // The wheels then move to the current start.
            case R.id.starttime_llayout:
                where = START;
                pickerTitleView.setText(getString(R.string.Start));
                SystemUtils.showPopupWindow(pickerPopup, startTimeLayout, this);
                scrollPickerTo(startMillis);
                break;
            case R.id.endtime_llayout:
                where = END;
                pickerTitleView.setText(getString(R.string.End));
                SystemUtils.showPopupWindow(pickerPopup, startTimeLayout, this);
                scrollPickerTo(endMillis);
                break;
            // Done only closes the popup, because the dates were already applied as the wheels
            // turned.
            case R.id.pickerdone_iv://date picker
                pickerPopup.dismiss();
                bottomLayout.setVisibility(View.GONE);
                break;
            case R.id.dialogok_tv:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Position is checked before company, so when both are empty the dialog names the position.
     */
    private void saveExperience() {
        if (position_et.getText().toString().isEmpty() || company_et.getText().toString().isEmpty()) {
            SystemUtils.setDialogSize(dialog, this, 0.8, 0.3, Gravity.CENTER);
            dialogTitleView.setText(getString(R.string.Note));
            if (position_et.getText().toString().isEmpty()) {
                dialogMessageView.setText(getString(R.string.Positioncannotbeempty));
            } else if (company_et.getText().toString().isEmpty()) {
                dialogMessageView.setText(getString(R.string.Companycannotbeempty));
            }
            dialogOkView.setText(getString(R.string.OK));
        } else {
            // content is not empty
            if (experiencePk != 0) {
                currentExperience.setZPOSITION(position_et.getText().toString());
                currentExperience.setZCOMPANY(company_et.getText().toString());
                currentExperience.setZLOCATION(location_et.getText().toString());
                // ZSORTDATE2 takes the raw start timestamp, while ZSTART takes its formatted text.
                currentExperience.setZSORTDATE2(startMillis);
                currentExperience.setZSTART(formatMonthYear(startMillis));
                currentExperience.setZWORKTIME(computeWorkTime());
                if (IsCurrentJob) {
                    currentExperience.setZCURENTJOB(String.valueOf(1));
                    currentExperience.setZEND(getString(R.string.SavePresent));
                } else {
                    currentExperience.setZCURENTJOB(String.valueOf(0));
                    currentExperience.setZEND(formatMonthYear(endMillis));
                }
                // A null description leaves the entry's loaded text unchanged.
                if (description != null) {
                    currentExperience.setZSTRING(description);
                }
                dbHelper.updateParentWork(currentExperience);
            } else {
                // New entries get entity type 7 and a link to this module.
                currentExperience = new ZTBPARENT();
                currentExperience.setZ_ENT(7);
                currentExperience.setZREL_ALLMODULE(moduleZ_PK);
                try {
                    // The new entry gets an order one above the list's first entry, so a first
                    // entry of 4 gives 5. When the list is empty or was never loaded, the lookup
                    // throws and the order falls back to 0.
                    currentExperience.setZDISPLAYORDER(experienceList.get(0).getZDISPLAYORDER() + 1);
                } catch (Exception e) {
                    currentExperience.setZDISPLAYORDER(0);
                }
                currentExperience.setZPOSITION(position_et.getText().toString());
                currentExperience.setZCOMPANY(company_et.getText().toString());
                currentExperience.setZLOCATION(location_et.getText().toString());
                currentExperience.setZSORTDATE2(startMillis);
                currentExperience.setZSTART(formatMonthYear(startMillis));
                currentExperience.setZWORKTIME(computeWorkTime());
                if (IsCurrentJob) {
                    currentExperience.setZCURENTJOB(String.valueOf(1));
                    currentExperience.setZEND(getString(R.string.SavePresent));
                } else {
                    currentExperience.setZCURENTJOB(String.valueOf(0));
                    currentExperience.setZEND(formatMonthYear(endMillis));
                }
                if (description != null) {
                    currentExperience.setZSTRING(description);
                }
                dbHelper.insertParentWork(currentExperience);
            }
            // Runs after the fields are written, so it compares the saved values with the
            // snapshot. For a new entry the snapshot is empty, so the flag is set.
            checkChanged();
            finish();
        }
    }

    /**
     * Example: a difference of [3, 1] gives 3 with SaveYears and 1 with SaveMonth. Only counts
     * above 1 take the plural unit, so 0 and 1 use the singular.
     */
    private String computeWorkTime() {
        StringBuilder sb = new StringBuilder();
        // [0] is whole years and [1] is the remaining months. A current job runs until now.
        int[] workTime = DateUtils.getDateDifference(startMillis, IsCurrentJob ? System.currentTimeMillis() : endMillis);
        if (workTime[0] > 1) {
            sb.append(workTime[0] + " " + getString(R.string.SaveYears) + " ");
        } else {
            sb.append(workTime[0] + " " + getString(R.string.SaveYear) + " ");
        }

        if (workTime[1] > 1) {
            sb.append(workTime[1] + " " + getString(R.string.SaveMonths));
        } else {
            sb.append(workTime[1] + " " + getString(R.string.SaveMonth));
        }

        return sb.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static description is cleared so the next instance does not show this entry's text.
        // A screen destroyed only to be recreated (e.g. turned) keeps it.
        if (isFinishing()) {
            description = null;
        }
        // Drops any pending messages on handler4 so none run after the screen is destroyed.
        handler4.removeCallbacksAndMessages(null);
    }

    /**
     * Concatenates the fields in a fixed order. checkChanged must use the same order for the
     * comparison to hold. Both builders are created here, so checkChanged relies on this having
     * run.
     */
    private void takeSnapshot() {
        originalData = new StringBuilder();
        checkedData = new StringBuilder();
        originalData.delete(0, originalData.length());
        if (currentExperience != null) {
            originalData.append(currentExperience.getZPOSITION() +
                    currentExperience.getZCOMPANY() +
                    currentExperience.getZLOCATION() +
                    currentExperience.getZSORTDATE2() +
                    currentExperience.getZSTART() +
                    currentExperience.getZWORKTIME() +
                    currentExperience.getZCURENTJOB() +
                    currentExperience.getZEND() +
                    currentExperience.getZSTRING());
        }
    }

    /**
     * Only ever sets Constants.IsChange to true; it never clears the flag.
     */
    private void checkChanged() {
        checkedData.delete(0, checkedData.length());
        checkedData.append(currentExperience.getZPOSITION() +
                currentExperience.getZCOMPANY() +
                currentExperience.getZLOCATION() +
                currentExperience.getZSORTDATE2() +
                currentExperience.getZSTART() +
                currentExperience.getZWORKTIME() +
                currentExperience.getZCURENTJOB() +
                currentExperience.getZEND() +
                currentExperience.getZSTRING());
        if (!checkedData.toString().equals(originalData.toString())) {
            Constants.IsChange = true;
        }
    }


}
