package com.velrevio.quickresume.views.activity.addresume;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
    List<ZTBPARENT> experienceList;
    ZTBPARENT currentExperience;
    Bundle bundle;
    int educationZPK;
    int moduleZ_PK;
    int moduleZ_ENT;

    long startMillis;
    long endMillis;
    Calendar calendary4;
    StringBuilder originalData;
    StringBuilder checkedData;
    View errordialog6View;
    TextView dialogtitle6Tv;
    TextView dialogmessage6Tv;
    TextView dialogok6Tv;
    AlertDialog errorDialog6;
    /**
     * This is static, so it outlives the instance. It is only read here and reset in onDestroy once the screen finishes. A
     * non-null value replaces the entry's text on save.
     */
    static String description;
    LinearLayout bottomLayout;
    LinearLayout rootLayout;
    Handler handler4 = new Handler();
    View pickerView;
    TextView title4Tv;
    ImageView done4Iv;
    PopupWindow epoPopupWindow;
    /**
     * These are the values of `where`, telling which date the shared picker edits. `where` is 0
     * until a time row is tapped.
     */
    private static final int START = 1;
    private static final int END = 2;
    int where;
    LinearLayout startTimeLayout;
    LinearLayout endTimeLayout;

    SimpleDateFormat sdf4;
    int selectedYean4;
    int selectedMonth4;
    LoopView hourLv4;
    LoopView minuteLv4;
    // display labels shown in the pickers
    List<String> yearList4;
    List<String> monthList4;
    // numeric values behind the picker items
    List<String> monthList0;
    List<String> yearList0;
    /**
     * true until the picker is first positioned. See scrollPickerTo.
     */
    boolean IsFirstPop = true;
    /**
     * A suffix appended to each year label. It stays empty outside the Chinese and Japanese
     * locales.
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
        initDialog6();
        // initPicker must run before this line, or the keyboard listener would be given a null
        // popup.
        setupKeyboardListener(this, epoPopupWindow, new EditText[]{position_et, location_et, company_et});

        // The switch "on" means a current job: the end row is hidden and, on save, the end is
        // stored as the "present" string.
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

    private void initDialog6() {
        errordialog6View = getLayoutInflater().inflate(R.layout.errordialoglayout, null);
        dialogtitle6Tv = errordialog6View.findViewById(R.id.dialogtitle_tv);
        dialogmessage6Tv = errordialog6View.findViewById(R.id.dialogessage_tv);
        dialogok6Tv = errordialog6View.findViewById(R.id.dialogok_tv);

        errorDialog6 = new AlertDialog.Builder(this, R.style.dialog)
                .setView(errordialog6View)
                .setCancelable(false)
                .create();
        dialogok6Tv.setOnClickListener(this);
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();

        // Start and end both default to now, so an entry without stored dates shows the current
        // month for both.
        sdf4 = DateFormatUtils.monthYearFormat();
        calendary4 = Calendar.getInstance();
        endMillis = calendary4.getTimeInMillis();
        startMillis = calendary4.getTimeInMillis();

        // Without extras no entry is loaded and the time labels are not filled from startMillis
        // and endMillis.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            educationZPK = bundle.getInt("educationZPK");
            moduleZ_PK = bundle.getInt("moduleZ_PK");
            moduleZ_ENT = bundle.getInt("moduleZ_ENT");
            //set title
            int fromTag = bundle.getInt("editModule");
            if (fromTag == 1) {
                title_tv.setText(getString(R.string.EditExperience));
            } else {
                title_tv.setText(getString(R.string.AddExperience));
            }
            loadExperience();
        }
        // The snapshot is taken after loading, so checkChanged compares against the loaded values.
        // For a new entry the snapshot stays empty, so any save counts as a change.
        takeSnapshot();
    }

    //load experience if there are ones
    private void loadExperience() {
        // Finds the entry whose Z_PK equals educationZPK. If none matches, currentExperience stays
        // null and only the date labels are filled.
        experienceList = dbHelper.queryParentsByModuleAndEnt(moduleZ_ENT, moduleZ_PK);
        for (int i = 0; i < experienceList.size(); i++) {
            if (experienceList.get(i).getZ_PK() == educationZPK) {
                currentExperience = experienceList.get(i);
                break;
            }
        }

        if (currentExperience != null) {
            position_et.setText(currentExperience.getZPOSITION());
            company_et.setText(currentExperience.getZCOMPANY());
            location_et.setText(currentExperience.getZLOCATION());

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

            // A stored end equal to the current "present" string means an open-ended job, so end
            // defaults to now. Any other text goes to parseMonthYear, which also falls back to now
            // if it throws.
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

            // ZCURENTJOB holds "0" or "1". Any other number leaves the switch and IsCurrentJob as
            // they were.
            if (Integer.valueOf(currentExperience.getZCURENTJOB()) == 0) {
                experienceWork_swb.setChecked(false);
                IsCurrentJob = false;
            } else if (Integer.valueOf(currentExperience.getZCURENTJOB()) == 1) {
                experienceWork_swb.setChecked(true);
                IsCurrentJob = true;
                endTimeLayout.setVisibility(View.GONE);
            }
        }

        starttime_tv.setText(sdf4.format(startMillis));
        endtime_tv.setText(sdf4.format(endMillis));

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

    private void initPicker() {
        pickerView = LayoutInflater.from(this).inflate(R.layout.educationepoplayout, null);
        title4Tv = pickerView.findViewById(R.id.poptitle_tv);
        done4Iv = pickerView.findViewById(R.id.pickerdone_iv);

        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        epoPopupWindow = new PopupWindow(pickerView, -1, -2);
        epoPopupWindow.setAnimationStyle(R.style.PopupAnimation);
        done4Iv.setOnClickListener(this);
        initLoopView();
    }

    private void initLoopView() {
        hourLv4 = pickerView.findViewById(R.id.year_lv);
        minuteLv4 = pickerView.findViewById(R.id.month_lv);

        yearList0 = new ArrayList<>();
        monthList0 = new ArrayList<>();
        monthList4 = new ArrayList<>();
        yearList4 = new ArrayList<>();

        String locale = SystemUtils.getSystemLocale().toString();
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();

        // Chinese and Japanese locales get a year-then-month column order, short month names in
        // the system locale, and a year suffix. All other locales get full English month names.
        if (locale.equals(Locale.SIMPLIFIED_CHINESE.toString()) || locale.equals(Locale.JAPAN.toString()) || (locale.indexOf("zh") != -1)) {
            monthFormat = new SimpleDateFormat("MMM", SystemUtils.getSystemLocale());
            hourLv4 = pickerView.findViewById(R.id.year_lv);
            minuteLv4 = pickerView.findViewById(R.id.month_lv);
            yearString = getString(R.string.year);
        } else {
            // swap the columns: years go to the month_lv view, months to the year_lv view
            minuteLv4 = pickerView.findViewById(R.id.year_lv);
            hourLv4 = pickerView.findViewById(R.id.month_lv);
        }

        // Years run from 1900 to 2199 (300 items), so a wheel index equals year minus 1900. For
        // example, 2015 is index 115, which matches scrollPickerTo.
        int start = 1900;
        for (int i = 0; i < 12; i++) {
            cal.set(Calendar.MONTH, i);
            // The day is set to 1 before the time is read. On the 31st, February would otherwise
            // normalize into March and give the wrong label.
            cal.set(Calendar.DATE, 1);
            // Index i stands for month i + 1 in monthList0, while monthList4 holds its display
            // name.
            monthList0.add(String.valueOf(i + 1));
            monthList4.add(monthFormat.format(cal.getTimeInMillis()));
        }

        for (int i = 0; i < 300; i++) {
            yearList0.add(String.valueOf(start + i));
            yearList4.add(String.valueOf(start + i) + yearString);
        }

        setupLoop(hourLv4, yearList4, true, 15);
        setupLoop(minuteLv4, monthList4, false, 15);

        hourLv4.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                readPickerSelection();
                if (where == START) {
                    if (endMillis < startMillis) {
                        startMillis = endMillis;
                        scrollPickerTo(startMillis);
                        starttime_tv.setText(sdf4.format(startMillis));
                    }
                } else if (where == END) {
                    if (endMillis < startMillis) {
                        endMillis = startMillis;
                        scrollPickerTo(endMillis);
                        endtime_tv.setText(sdf4.format(endMillis));
                    }
                }
            }
        });

        minuteLv4.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // This is the only place a picker choice reaches startMillis or endMillis, and
                // only while `where` is START or END.
                readPickerSelection();
                if (where == START) {
                    if (endMillis < startMillis) {
                        startMillis = endMillis;
                        scrollPickerTo(startMillis);
                        starttime_tv.setText(sdf4.format(startMillis));
                    }
                } else if (where == END) {
                    if (endMillis < startMillis) {
                        endMillis = startMillis;
                        scrollPickerTo(endMillis);
                        endtime_tv.setText(sdf4.format(endMillis));
                    }
                }
            }
        });
    }

    /**
     * Both wheels are positioned from one timestamp. The year index assumes the 1900 base of
     * yearList0, so the year must lie in 1900–2199 to land inside the list.
     */
    private void scrollPickerTo(long currentTime) {
        calendary4.setTimeInMillis(currentTime);
        // The first positioning in this activity uses setInitPosition. Every later one uses
        // setCurrentPosition.
        if (IsFirstPop) {
            IsFirstPop = false;
            hourLv4.setInitPosition(calendary4.get(Calendar.YEAR) - 1900);
            minuteLv4.setInitPosition(calendary4.get(Calendar.MONTH));
        } else {
            hourLv4.setCurrentPosition(calendary4.get(Calendar.YEAR) - 1900);
            minuteLv4.setCurrentPosition(calendary4.get(Calendar.MONTH));
        }
    }

    private void setupLoop(LoopView loopView, List<String> objects, boolean isEnableLoop, int size) {
        loopView.setItems(objects);
        loopView.setItems(objects);
        loopView.setTextSize(size);
        if (isEnableLoop) {
            // Same clamping as the year-wheel listener, run after a month-wheel scroll.
            loopView.setNotLoop();
        }
    }

    /**
     * Both wheels are read by index through the numeric lists, so the label text (locale month
     * names, year suffix) never has to be parsed. The date is fixed to day 1 at 00:00:00.
     */
    private void readPickerSelection() {
        selectedYean4 = Integer.parseInt(yearList0.get(hourLv4.getSelectedItem()));
        selectedMonth4 = Integer.parseInt(monthList0.get(minuteLv4.getSelectedItem()));
        if (where == START) {
            // monthList0 holds "1".."12" but Calendar months are 0-based, so for example "3"
            // (March) becomes 2.
            calendary4.set(selectedYean4, selectedMonth4 - 1, 1, 0, 0, 0);
            startMillis = calendary4.getTimeInMillis();
            starttime_tv.setText(sdf4.format(startMillis));
        } else if (where == END) {
            calendary4.set(selectedYean4, selectedMonth4 - 1, 1, 0, 0, 0);
            endMillis = calendary4.getTimeInMillis();
            endtime_tv.setText(sdf4.format(endMillis));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // show the edited description
        if (description != null) {
            description_tv.setText(description);
        }
    }

    @Override
    public void finish() {
        // The picker popup is dismissed first so it is not left attached to a finishing activity.
        if (epoPopupWindow.isShowing()) {
            epoPopupWindow.dismiss();
        }
        super.finish();
        overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
    }

    @Override
    public void onClick(View v) {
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
            case R.id.starttime_llayout:
                where = START;
                title4Tv.setText(getString(R.string.Start));
                SystemUtils.showPopupWindow(epoPopupWindow, startTimeLayout, this);
                scrollPickerTo(startMillis);
                break;
            case R.id.endtime_llayout:
                where = END;
                title4Tv.setText(getString(R.string.End));
                SystemUtils.showPopupWindow(epoPopupWindow, startTimeLayout, this);
                scrollPickerTo(endMillis);
                break;
            case R.id.pickerdone_iv://date picker
                epoPopupWindow.dismiss();
                bottomLayout.setVisibility(View.GONE);
                break;
            case R.id.dialogok_tv:
                errorDialog6.dismiss();
                break;
            default:
                break;
        }
    }

    private void saveExperience() {
        // Position and company are required. Location and description may be empty.
        if (position_et.getText().toString().isEmpty() || company_et.getText().toString().isEmpty()) {
            SystemUtils.setDialogSize(errorDialog6, this, 0.8, 0.3, Gravity.CENTER);
            dialogtitle6Tv.setText(getString(R.string.Note));
            if (position_et.getText().toString().isEmpty()) {
                dialogmessage6Tv.setText(getString(R.string.Positioncannotbeempty));
            } else if (company_et.getText().toString().isEmpty()) {
                dialogmessage6Tv.setText(getString(R.string.Companycannotbeempty));
            }
            dialogok6Tv.setText(getString(R.string.OK));
        } else {
            // content is not empty
            if (educationZPK != 0) {
                currentExperience.setZPOSITION(position_et.getText().toString());
                currentExperience.setZCOMPANY(company_et.getText().toString());
                currentExperience.setZLOCATION(location_et.getText().toString());
                // The start millis are stored as the sort key alongside the formatted start text.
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
                dbHelper.updateParentWork(currentExperience);
            } else {
                currentExperience = new ZTBPARENT();
                currentExperience.setZ_ENT(7);
                currentExperience.setZREL_ALLMODULE(moduleZ_PK);
                // A new entry's display order is the first listed entry's order plus 1, for
                // example 4 becomes 5. With an empty list get(0) throws and the order is 0.
                try {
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
            // Runs after the entry is written, so the compared values are the saved ones. The
            // global change flag is only ever set here, never cleared.
            checkChanged();
            finish();
        }
    }

    /**
     * Builds "<years> <unit> <months> <unit>" from startMillis and endMillis. Plural units are
     * used only for values above 1, so 0 and 1 take the singular.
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
        handler4.removeCallbacksAndMessages(null);
    }

    /**
     * Fields are concatenated, so a null field becomes the text "null". Different splits of the
     * same text also compare equal.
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
