/*
 * Edits or adds one award entry of a resume module: a name, a date chosen on three wheels in a
 * bottom popup, and a description edited on ProfileActivity. initFormatters reads the module keys
 * from the intent extras, loads the matching row into the fields, builds the date popup and note
 * dialog, then records a snapshot of the loaded row. save writes the row back through dbHelper,
 * updating when itemPk is nonzero and inserting otherwise, and sets Constants.IsChange when the
 * saved fields differ from the snapshot. The description is held in a static field so it is still
 * there after the trip to ProfileActivity, and onResume shows it again.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.utils.DateFormatUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;

/**
 * 获奖活动
 *
 */

public class AddAwardActivity extends BaseActivity implements View.OnClickListener {


    TextView titleView;
    TextView cancelView;
    TextView saveView;
    LinearLayout rootLayout;
    EditText awardNameEdit;
    TextView descriptionView;
    LinearLayout awardNameLayout;
    LinearLayout descriptionLayout;
    LinearLayout dateLayout;
    TextView dateView;
    TextView dialogTitleView;
    TextView dialogMessageView;
    TextView dialogOkView;
    TextView popupTitleView;
    /**
     * This field is static, so the text outlives this instance. onResume re-reads it and onDestroy
     * clears it once the screen finishes.
     */
    static String descriptionText;
    PopupWindow popupWindow;
    ImageView pickerDoneView;
    /**
     * yearPicker always holds the year list and dayPicker the day list, whichever layout slot each
     * is bound to.
     */
    LoopView dayPicker, monthPicker, yearPicker;

    /**
     * The Items lists hold the bare numbers that updateDays parses back into integers; the Labels
     * lists hold what the wheels display, with any locale suffix appended, and share the same
     * indexes.
     */
    List<String> yearItems, monthItems, dayItems;
    List<String> yearLabels, monthLabels, dayLabels;
    /**
     * Four fixed day lists built once; updateDays points dayItems at one of them according to the
     * month and leap year.
     */
    List<String> days28, days29, days30, days31;

    Bundle extras;

    /**
     * Key of the row being edited; getInt gives 0 when the extra is absent, and save treats 0 as
     * adding a new row.
     */
    int itemPk;
    int modulePk;
    int moduleEnt;
    List<ZTBPARENT> moduleItems;
    ZTBPARENT currentItem;
    AlertDialog dialog;
    int selectedYear, selectedMonth, selectedDay;
    SimpleDateFormat awardDateFormat, monthFormat;
    Calendar calendar;
    /**
     * The chosen date in milliseconds: it starts at now, is replaced by the stored date when one
     * loads, is reset by updateDays, and save formats it into ZDATE.
     */
    long dateMillis;
    View pickerView, errorDialogView;
    /**
     * Runs the date read in updateDays 250 ms after the day list is replaced rather than in the
     * same call.
     */
    Handler dayHandler = new Handler();
    String yearSuffix = "";
    String daySuffix = "";
    /**
     * initialSnapshot holds the row as loaded and currentSnapshot the row as saved; checkChanged
     * compares their strings.
     */
    StringBuilder initialSnapshot;
    StringBuilder currentSnapshot;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.addawardlayout;
    }

    @Override
    protected void initViews() {
        super.initViews();
        rootLayout = findViewById(R.id.root_llayout);
        titleView = findViewById(R.id.title_tv);
        titleView.setSelected(true);
        saveView = findViewById(R.id.save_tv);
        cancelView = findViewById(R.id.cancel_tv);
        dateView = findViewById(R.id.date_tv);
        awardNameEdit = findViewById(R.id.awardname_et);
        descriptionView = findViewById(R.id.description_tv);
        awardNameLayout = findViewById(R.id.awardname_llayout);
        descriptionLayout = findViewById(R.id.description_llayout);
        dateLayout = findViewById(R.id.date_llayouy);
        saveView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        awardNameLayout.setOnClickListener(this);
        descriptionLayout.setOnClickListener(this);
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();
        extras = getIntent().getExtras();
        calendar = Calendar.getInstance();
        awardDateFormat = DateFormatUtils.localizedDateFormat(AddAwardActivity.this);
        // Defaults to today so a new award shows a date even if the wheels are never moved.
        dateMillis = System.currentTimeMillis();
        dateView.setText(awardDateFormat.format(dateMillis));
        // Without extras, itemPk stays 0 and moduleItems stays null, so save inserts a new row and
        // its display-order lookup falls into the catch and uses 0.
        if (extras != null) {
            itemPk = extras.getInt("educationZPK");
            modulePk = extras.getInt("moduleZ_PK");
            moduleEnt = extras.getInt("moduleZ_ENT");
            if (extras.getInt("editModule") == 1) {
                titleView.setText(getString(R.string.EditAward));
            } else
                titleView.setText(getString(R.string.AddAward));
            loadCurrentItem();
        }
        // The popup is built after loadCurrentItem so setupDateData can start the wheels on the
        // stored date rather than on today.
        setupDatePopup();
        takeSnapshot();
        // popupWindow is passed here, so this call has to follow setupDatePopup, which creates it.
        setupKeyboardListener(this, popupWindow, new EditText[]{awardNameEdit});
    }

    private void loadCurrentItem() {
        // Scans the module's rows for the one whose Z_PK equals itemPk; if none matches,
        // currentItem stays null and the fields keep their defaults.
        moduleItems = dbHelper.queryParentsByModuleAndEnt(moduleEnt, modulePk);
        for (int i = 0; i < moduleItems.size(); i++) {
            if (moduleItems.get(i).getZ_PK() == itemPk) {
                currentItem = moduleItems.get(i);
                // Seeds descriptionText only while it is null, so text already held in the static
                // field, for example after the screen is recreated, is not replaced by the stored
                // value.
                if (descriptionText == null)
                    descriptionText = currentItem.getZSTRING();
                break;
            }
        }
        if (currentItem != null) {
            awardNameEdit.setText(currentItem.getZNAME());
            // A ZDATE that parseDate cannot read falls back to the current time instead of failing
            // the load.
            try {
                dateMillis = parseDate(currentItem.getZDATE());
            } catch (Exception e) {
                dateMillis = System.currentTimeMillis();
            }
            dateView.setText(awardDateFormat.format(dateMillis));
            // Shows the stored text; onResume runs afterwards and replaces it with descriptionText
            // whenever that field is not null.
            descriptionView.setText(currentItem.getZSTRING());
        }
    }

    /**
     * 加载dialog
     */

    private void setupDatePopup() {
        pickerView = LayoutInflater.from(this).inflate(R.layout.basicdatepoplayout, null);
        pickerDoneView = pickerView.findViewById(R.id.pickerdone_iv);
        popupTitleView = pickerView.findViewById(R.id.poptitle_tv);
        // Full width and as tall as its content; the date row's click shows it at the bottom of
        // the screen.
        popupWindow = new PopupWindow(pickerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        pickerDoneView.setOnClickListener(this);
        popupTitleView.setText(getString(R.string.Date));
        setupDateData();
        setupErrorDialog();
    }

    /**
     * 初始化poplayout中控件年月日picker
     */

    private void setupDateData() {
        // Used only to produce the localized month names below.
        Calendar cal = Calendar.getInstance();
        String locale = SystemUtils.getSystemLocale().toString();
        // Full month names by default; the Chinese and Japanese branch switches to the short form.
        monthFormat = new SimpleDateFormat("MMMM", SystemUtils.getSystemLocale());
        // Binds the three wheels to the layout slots year_lv, month_lv and day_lv by locale:
        // Chinese and Japanese get year, month, day with a year and day suffix; Locale.ENGLISH
        // gets month, day, year; any other locale gets day, month, year. Locale.equals also
        // compares the country, so en_US does not match Locale.ENGLISH and takes the last branch.
        if (locale.equals(Locale.SIMPLIFIED_CHINESE.toString()) || locale.equals(Locale.JAPAN.toString()) || locale.indexOf("zh") != -1) {
            monthFormat = new SimpleDateFormat("MMM", SystemUtils.getSystemLocale());
            yearPicker = pickerView.findViewById(R.id.year_lv);
            monthPicker = pickerView.findViewById(R.id.month_lv);
            dayPicker = pickerView.findViewById(R.id.day_lv);
            yearSuffix = getString(R.string.year);
            daySuffix = "日";
        } else if (SystemUtils.getSystemLocale().equals(Locale.ENGLISH)) {
            monthPicker = pickerView.findViewById(R.id.year_lv);
            dayPicker = pickerView.findViewById(R.id.month_lv);
            yearPicker = pickerView.findViewById(R.id.day_lv);
        } else {
            dayPicker = pickerView.findViewById(R.id.year_lv);
            monthPicker = pickerView.findViewById(R.id.month_lv);
            yearPicker = pickerView.findViewById(R.id.day_lv);
        }
        yearItems = new ArrayList<>();
        monthItems = new ArrayList<>();
        dayItems = new ArrayList<>();
        yearLabels = new ArrayList<>();
        monthLabels = new ArrayList<>();
        dayLabels = new ArrayList<>();
        days28 = new ArrayList<>();
        days29 = new ArrayList<>();
        days30 = new ArrayList<>();
        days31 = new ArrayList<>();
        // Covers the 300 years 1900 to 2199, so wheel index i means year 1900 + i; the initial
        // position below inverts this.
        for (int i = 0; i < 300; i++) {
            yearItems.add(String.valueOf(1900 + i));
            yearLabels.add(String.valueOf(1900 + i) + yearSuffix);
        }
        for (int i = 0; i < 12; i++) {
            // Setting day 1 keeps each month from rolling over when today is late in a month: on
            // 31 January, setting MONTH to February alone would resolve to a day in early March
            // and label it March.
            cal.set(Calendar.MONTH, i);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            monthItems.add(String.valueOf(i + 1));
            monthLabels.add(monthFormat.format(cal.getTimeInMillis()));
        }
        for (int i = 0; i < 31; i++) {
            if (i < 28)
                days28.add(String.valueOf(i + 1));
            if (i < 29)
                days29.add(String.valueOf(i + 1));
            if (i < 30)
                days30.add(String.valueOf(i + 1));
            if (i < 31)
                days31.add(String.valueOf(i + 1));
        }
        // Starts on the 31-day list so any start day has a slot before updateDays narrows it.
        dayItems = days31;
        for (int i = 0; i < dayItems.size(); i++) {
            dayLabels.add(dayItems.get(i) + daySuffix);
        }
        // Only the year wheel is set not to loop; month and day wrap around past their ends.
        setupLoopView(yearPicker, yearLabels, true, 15);
        setupLoopView(monthPicker, monthLabels, false, 15);
        setupLoopView(dayPicker, dayLabels, false, 15);
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(System.currentTimeMillis());
        if (currentItem != null) {
            try {
                // Reads ZDATE with the Date(String) constructor, unlike loadCurrentItem's
                // parseDate; any exception falls back to the current time.
                startDate.setTimeInMillis(new Date(currentItem.getZDATE()).getTime());
            } catch (Exception e) {
                e.printStackTrace();
                startDate.setTimeInMillis(System.currentTimeMillis());
            }
        } else {
            startDate.setTimeInMillis(System.currentTimeMillis());
        }
        // Index is year minus 1900, Calendar's 0-based month as is, and day minus 1; 15 March 2021
        // gives 121, 2 and 14.
        yearPicker.setInitPosition(startDate.get(Calendar.YEAR) - 1900);
        monthPicker.setInitPosition(startDate.get(Calendar.MONTH));
        dayPicker.setInitPosition(startDate.get(Calendar.DAY_OF_MONTH) - 1);
        setLoopListeners();
    }

    /**
     * Passing true for noLoop disables looping through setNotLoop.
     */
    private void setupLoopView(LoopView loopView, List<String> items, boolean noLoop, int size) {
        loopView.setItems(items);
        loopView.setItems(items);
        loopView.setTextSize(size);
        if (noLoop) {
            loopView.setNotLoop();
        }
    }

    private void setLoopListeners() {
        // Each of the three wheels, the day wheel included, calls updateDays, so the day list and
        // shown date follow any change.
        yearPicker.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateDays();

            }
        });
        monthPicker.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateDays();
            }
        });
        dayPicker.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateDays();

            }
        });
    }

    /**
     * 加载自定义dialog
     */

    private void setupErrorDialog() {
        errorDialogView = getLayoutInflater().inflate(R.layout.errordialoglayout, null);
        dialogTitleView = errorDialogView.findViewById(R.id.dialogtitle_tv);
        dialogMessageView = errorDialogView.findViewById(R.id.dialogessage_tv);
        dialogOkView = errorDialogView.findViewById(R.id.dialogok_tv);
        // Not cancelable, so it closes only through its OK button, which onClick handles.
        dialog = new AlertDialog.Builder(AddAwardActivity.this, R.style.dialog).setView(errorDialogView).setCancelable(false).create();
        dialogOkView.setOnClickListener(this);
    }

    /**
     * 滑动日期picker时更新日期
     */

    private void updateDays() {
        // This recomputes the day list for the chosen year and month after any wheel moves. The
        // year is read from yearPicker's index.
        selectedYear = Integer.parseInt(yearItems.get(yearPicker.getSelectedItem()));
        selectedMonth = Integer.parseInt(monthItems.get(monthPicker.getSelectedItem()));
        // Example: February 1900 has 1900 % 100 == 0 and 1900 % 400 != 0, so it gets days28;
        // February 2000 and February 2024 get days29; April gets days30.
        if (selectedMonth == 1 || selectedMonth == 3 || selectedMonth == 5 || selectedMonth == 7 || selectedMonth == 8 || selectedMonth == 10 || selectedMonth == 12) {
            dayItems = days31;
        } else if (selectedMonth != 2) {
            dayItems = days30;
        }
        if (selectedMonth == 2) {
            if (selectedYear % 400 == 0 || (selectedYear % 100 != 0 && selectedYear % 4 == 0)) {
                if (selectedMonth == 2)
                    dayItems = days29;
            } else {
                if (selectedMonth == 2)
                    dayItems = days28;
            }
        }
        // dayLabels is cleared and refilled in place with the suffix, then set on the day wheel
        // again.
        dayLabels.clear();
        for (int i = 0; i < dayItems.size(); i++) {
            dayLabels.add(dayItems.get(i) + daySuffix);
        }
        dayPicker.setItems(dayLabels);
        // The delayed task reads the day against the list current when it runs and writes
        // calendar, dateMillis and dateView; each wheel move posts its own task.
        dayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectedDay = Integer.parseInt(dayItems.get(dayPicker.getSelectedItem()));
                // The month is held 1-based and converted back to Calendar's 0-based month; hour
                // and minute are set to zero.
                calendar.set(selectedYear, selectedMonth - 1, selectedDay, 0, 0);
                dateMillis = calendar.getTimeInMillis();
                dateView.setText(awardDateFormat.format(dateMillis));
            }
        }, 250);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When descriptionText is null, the text set by loadCurrentItem stays on screen.
        if (descriptionText != null)
            descriptionView.setText(descriptionText);
    }

    /**
     * 结束activity
     */
    @Override
    public void finish() {
        // The popup is dismissed before the activity finishes so it is not left attached to a
        // closing window.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.finish();
        overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.awardname_llayout:
                // Tapping the name row hides the date popup and moves focus and the keyboard to
                // the name field.
                popupWindow.dismiss();
                SystemUtils.focusAndShowKeyboard(this, awardNameEdit);
                break;
            case R.id.cancel_tv:
                finish();
                break;
            case R.id.date_llayouy://gone键盘 和 cursor
                // Hides the cursor and keyboard before the popup opens; the showing check keeps a
                // second tap from showing it again.
                awardNameEdit.setCursorVisible(false);
                if (SystemUtils.isKeyboardShown(this))
                    SystemUtils.toggleKeyboard(this);
                if (!popupWindow.isShowing()) {
                    popupWindow.showAtLocation(dateView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                break;
            case R.id.description_llayout:
                // The incoming extras are reused when present, so the bundle sent to
                // ProfileActivity also carries the module keys.
                if (extras == null)
                    extras = new Bundle();
                extras.putString("itemName", getString(R.string.Description));
                // Passes the current description, which may be null for a new award.
                extras.putString("descriptionString", descriptionText);
                openActivity(ProfileActivity.class, extras);
                overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first);
                break;
            case R.id.dialogok_tv:
                dialog.dismiss();
                break;
            case R.id.pickerdone_iv:
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.save_tv:
                save();
                break;
        }
    }

    /**
     * 保存数据
     */

    private void save() {
        // An empty name only fills the note dialog through SystemUtils.setDialogSize; nothing is
        // written and the screen stays open.
        if (awardNameEdit.getText().toString().isEmpty()) {
            SystemUtils.setDialogSize(dialog, this, 0.8, 0.3, Gravity.CENTER);
            dialogTitleView.setText(getString(R.string.Note));
            dialogMessageView.setText(getString(R.string.Namecannotbeempty));
            dialogOkView.setText(getString(R.string.OK));
        } else {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // Nonzero itemPk means edit: the loaded currentItem is changed in place and written
            // with updateParentDate.
            if (itemPk != 0) {
                currentItem.setZNAME(awardNameEdit.getText().toString());
                currentItem.setZDATE(formatDate(dateMillis));
                // An empty description is stored as null rather than as an empty string.
                if (descriptionText == null || descriptionText.isEmpty()) {
                    currentItem.setZSTRING(null);
                } else {
                    currentItem.setZSTRING(descriptionText);
                }
                dbHelper.updateParentDate(currentItem);
            } else {
                if (currentItem == null)
                    currentItem = new ZTBPARENT();
                currentItem.setZNAME(awardNameEdit.getText().toString());
                currentItem.setZ_ENT(moduleEnt);
                currentItem.setZREL_ALLMODULE(modulePk);
                try {
                    // New rows take the first listed row's display order plus one, e.g. 4 gives 5;
                    // with no rows, or no list at all, the exception path uses 0.
                    currentItem.setZDISPLAYORDER(moduleItems.get(0).getZDISPLAYORDER() + 1);//编号
                } catch (Exception e) {
                    currentItem.setZDISPLAYORDER(0);
                }
                currentItem.setZDATE(formatDate(dateMillis));
                if (descriptionText == null || descriptionText.isEmpty()) {
                    currentItem.setZSTRING(null);
                } else {
                    currentItem.setZSTRING(descriptionText);
                }
                dbHelper.insertParentDate(currentItem);
            }
            // Runs after every field is set and before finish, so the comparison sees the saved
            // values.
            checkChanged();
            finish();
        }
    }

    private void takeSnapshot() {
        // Concatenates name, date and description; for a new award it stays empty, so saving any
        // named award counts as a change.
        initialSnapshot = new StringBuilder();
        currentSnapshot = new StringBuilder();
        initialSnapshot.delete(0, initialSnapshot.length());
        if (currentItem != null) {
            initialSnapshot.append(currentItem.getZNAME() + currentItem.getZDATE() + currentItem.getZSTRING());
        }
    }

    /**
     * Only ever sets IsChange to true; an unchanged save leaves the flag as it was.
     */
    private void checkChanged() {
        currentSnapshot.delete(0, currentSnapshot.length());
        currentSnapshot.append(currentItem.getZNAME() + currentItem.getZDATE() + currentItem.getZSTRING());
        if (!currentSnapshot.toString().equals(initialSnapshot.toString())) {
            Constants.IsChange = true;
        }
    }

    @Override
    protected void onDestroy() {
        // This clears the field so a later award screen does not pick up this screen's
        // description. A screen destroyed only to be recreated (e.g. turned) keeps it.
        if (isFinishing())
            descriptionText = null;
        super.onDestroy();
    }
}
