/*
 * Edits the personal block of one resume: name, phone, email, fax, address, birth date and a
 * photo, stored as a ZTBPARENT row plus the photo name on the matching ZTBRESUME. initFormatters
 * loads the first parent row for the module given in the intent extras, builds the date popup and
 * its three LoopView wheels, then snapshots the loaded values. Wheel changes feed birthCalendar,
 * and photo actions go through a permission check, then the camera or the gallery. finish
 * validates the email, writes everything back and sets Constants.IsChange when the saved values
 * differ from the snapshot.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.AppStoreHelper;
import com.velrevio.quickresume.utils.DateFormatUtils;
import com.velrevio.quickresume.utils.ImageUtils;
import com.velrevio.quickresume.utils.KeyboardUtils;
import com.velrevio.quickresume.utils.PhoneFormatter;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The activity is its own click listener: onClick dispatches on view id for the form rows, the
 * buttons of the three dialogs and the done button inside the date popup.
 */
public class BasicinfoActivity extends BaseActivity implements View.OnClickListener {
    EditText firstNameEt;
    EditText lastNameEt;
    EditText phoneEt;
    EditText emailEt;
    EditText faxEt;
    EditText streetEt;
    EditText aptEt;
    EditText cityEt;
    EditText stateEt;
    EditText countryEt;
    EditText zipEt;
    TextView birthDateTv;
    TextView basicDoneTv;
    ImageView photoIv;
    TextView takePhotoTv;
    TextView chosePhotoTv;
    TextView cancelTv;
    TextView dialogMessageTv;
    TextView dialogOkTv;
    TextView deletePhotoTv;
    TextView deleteCancelTv;
    TextView titleTv;
    ImageView pickerDoneIv;

    LinearLayout rootLayout;
    LinearLayout scrollLayout;
    LinearLayout birthLayout;
    LinearLayout phoneLayout;
    LinearLayout emailLayout;
    LinearLayout faxLayout;

    ScrollView scrollView;
    PopupWindow datePopup;

    View datePickerView;
    View photoDialogView;
    View errorDialogView;
    View deletePhotoView;
    AlertDialog photoDialog;
    AlertDialog errorDialog;
    AlertDialog deletePhotoDialog;

    LoopView yearLoopView;
    LoopView monthLoopView;
    LoopView dayLoopView;

    /**
     * Last bottom edge of the window's visible frame seen by the layout listener; it starts at 0,
     * so the first layout pass always resizes rootLayout.
     */
    int screenBottom;
    /**
     * Last values read from the wheels; selectedMonth is 1-based (1 is January) and is shifted
     * down by one when copied into birthCalendar.
     */
    int selectedYear;
    int selectedMonth;
    int selectedDay;

    /**
     * Filled from intent extras, where Bundle.getInt yields 0 for a missing key. resumeZpk picks
     * the ZTBRESUME whose photo name is updated; moduleZpk and moduleEnt select and create the
     * ZTBPARENT row.
     */
    int resumeZpk;
    int entryPk;
    int moduleZpk;
    int moduleEnt;

    /**
     * True while photoIv shows a stored photo; decides whether tapping the photo offers the
     * add-photo dialog or the delete-photo dialog.
     */
    boolean hasPhoto;
    /**
     * Cleared briefly while the birth row hides the keyboard, so the global layout listener
     * ignores passes that run during that call.
     */
    boolean keyboardListening = true;

    Bundle extras;
    /**
     * Uri the camera writes to, or the gallery item picked; for request code 1 onActivityResult
     * reads the captured image back from here.
     */
    Uri photoUri;
    /**
     * Photo file name with the .jpg suffix while the screen is open; the database keeps it without
     * the suffix, which populateFields adds and saveResume strips.
     */
    String photoName;

    /**
     * Holds the date that saveResume stores; it defaults to eighteen years before today and
     * follows the wheels once they move.
     */
    Calendar birthCalendar;

    SimpleDateFormat dateFormat;
    SimpleDateFormat monthFormat;
    ImageUtils imageStore;

    List<String> yearValues;
    List<String> monthValues;
    List<String> dayValues;
    List<String> yearLabels;
    List<String> monthLabels;
    List<String> dayLabels;
    /**
     * Fixed day lists of 28, 29, 30 and 31 entries; dayValues points at whichever one fits the
     * selected month and year.
     */
    List<String> dayValues28, dayValues29, dayValues30, dayValues31;
    String[] itemNames;

    List<ZTBPARENT> resumeParents;
    ZTBPARENT resumeParent;

    /**
     * Appended to the year and day labels; both stay empty except in the Chinese and Japanese
     * branch of initDatePicker.
     */
    String yearSuffix = "", daySuffix = "";

    //snapshot
    StringBuilder originalSnapshot;
    StringBuilder currentSnapshot;

    /**
     * Request code for the storage permission; the gallery pick itself is started with the literal
     * 2, which onActivityResult matches.
     */
    int galleryRequestCode = 2;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.basicinfolayout;
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleTv = findViewById(R.id.title_tv);
        titleTv.setSelected(true);
        photoIv = findViewById(R.id.photo_iv);
        firstNameEt = findViewById(R.id.firstname_et);
        lastNameEt = findViewById(R.id.lasttname_et);
        phoneEt = findViewById(R.id.phone_et);
        emailEt = findViewById(R.id.email_et);
        faxEt = findViewById(R.id.fax_et);
        streetEt = findViewById(R.id.street_et);
        aptEt = findViewById(R.id.aptsuitebldg_et);
        cityEt = findViewById(R.id.city_et);
        stateEt = findViewById(R.id.state_et);
        countryEt = findViewById(R.id.country_et);
        zipEt = findViewById(R.id.zip_et);
        birthDateTv = findViewById(R.id.birthdate_tv);
        basicDoneTv = findViewById(R.id.basicdone_tv);

        birthLayout = findViewById(R.id.birth_llayout);
        rootLayout = findViewById(R.id.root_llayout);
        scrollLayout = findViewById(R.id.scroll_llayout);
        phoneLayout = findViewById(R.id.phone_llayout);
        emailLayout = findViewById(R.id.email_llayout);
        faxLayout = findViewById(R.id.fax_llayout);
        scrollView = findViewById(R.id.scroll_sv);

        basicDoneTv.setOnClickListener(this);
        photoIv.setOnClickListener(this);
        birthLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        faxLayout.setOnClickListener(this);

        setupLayoutListener();
        initDialogs();

        // Phone and fax formatting is attached only when the stored Language preference is 0;
        // otherwise these fields take raw text.
        if (prefs.getInt("Language", 0) == 0) {
            PhoneFormatter.attachPhoneFormatter(phoneEt);
            PhoneFormatter.attachPhoneFormatter(faxEt);
        }

    }

    /**
     * Inflates the three dialogs once and wires their buttons to onClick. All three are
     * non-cancelable, so back and outside taps do not close them; only their own buttons do.
     */
    private void initDialogs() {
        photoDialogView = getLayoutInflater().inflate(R.layout.photolayout, null);
        takePhotoTv = photoDialogView.findViewById(R.id.takephoto_tv);
        chosePhotoTv = photoDialogView.findViewById(R.id.chosephoto_tv);
        cancelTv = photoDialogView.findViewById(R.id.cancel_tv);
        takePhotoTv.setOnClickListener(this);
        chosePhotoTv.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        photoDialog = new AlertDialog.Builder(this, R.style.dialogNoBg)
                .setView(photoDialogView)
                .setCancelable(false)
                .create();

        errorDialogView = LayoutInflater.from(this).inflate(R.layout.errordialoglayout, null);
        dialogMessageTv = errorDialogView.findViewById(R.id.dialogessage_tv);
        dialogOkTv = errorDialogView.findViewById(R.id.dialogok_tv);
        dialogOkTv.setOnClickListener(this);
        errorDialog = new AlertDialog.Builder(this, R.style.dialog)
                .setView(errorDialogView)
                .setCancelable(false)
                .create();

        deletePhotoView = getLayoutInflater().inflate(R.layout.deletephotolayout, null);
        deletePhotoTv = deletePhotoView.findViewById(R.id.deletephoto_tv);
        deleteCancelTv = deletePhotoView.findViewById(R.id.deletecancel_tv);
        deletePhotoDialog = new AlertDialog.Builder(this, R.style.dialogNoBg)
                .setView(deletePhotoView)
                .setCancelable(false)
                .create();

        deletePhotoTv.setOnClickListener(this);
        deleteCancelTv.setOnClickListener(this);
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();
        dateFormat = DateFormatUtils.localizedDateFormat(BasicinfoActivity.this);
        imageStore = ImageUtils.getInstance();
        birthCalendar = Calendar.getInstance();
        itemNames = getResources().getStringArray(R.array.itemName);

        extras = getIntent().getExtras();
        birthCalendar.setTimeInMillis(System.currentTimeMillis());
        // Default birth date: same month and day, 18 years earlier. Calendar is lenient by
        // default, so a 29 February today lands on 1 March when that earlier year is not a leap
        // year.
        birthCalendar.set(birthCalendar.get(Calendar.YEAR) - 18, birthCalendar.get(Calendar.MONTH), birthCalendar.get(Calendar.DAY_OF_MONTH));
        birthDateTv.setText(dateFormat.format(birthCalendar.getTimeInMillis()));

        // Without extras nothing is loaded: resumeParent stays null, and saveResume later inserts
        // a new row whose module keys are 0.
        if (extras != null) {
            resumeZpk = extras.getInt("ZPK");
            entryPk = extras.getInt("educationZPK");
            moduleZpk = extras.getInt("moduleZ_PK");
            moduleEnt = extras.getInt("moduleZ_ENT");
            populateFields();
        }

        initDatePopup();
        initDatePicker();
        takeSnapshot();
    }

    /**
     * Builds the wheel contents and binds year, month and day to columns by locale. It then places
     * each wheel on the start date and attaches the change listeners last, after the initial
     * positions are set.
     */
    private void initDatePicker() {
        Calendar calendar = Calendar.getInstance();
        String lang = SystemUtils.getSystemLocale().toString();
        monthFormat = new SimpleDateFormat("MMMM", SystemUtils.getSystemLocale());
        // the picker columns are ordered by locale: year-month-day, month-day-year or day-month-year
        if (lang.equals(Locale.SIMPLIFIED_CHINESE.toString()) || lang.equals(Locale.JAPAN.toString()) || lang.indexOf("zh") != -1) {
            monthFormat = new SimpleDateFormat("MMM", SystemUtils.getSystemLocale());
            dayLoopView = datePickerView.findViewById(R.id.day_lv);
            monthLoopView = datePickerView.findViewById(R.id.month_lv);
            yearLoopView = datePickerView.findViewById(R.id.year_lv);
            yearSuffix = getString(R.string.year);
            daySuffix = "日";
        } else if (SystemUtils.getSystemLocale().equals(Locale.ENGLISH)) {
            monthLoopView = datePickerView.findViewById(R.id.year_lv);
            dayLoopView = datePickerView.findViewById(R.id.month_lv);
            yearLoopView = datePickerView.findViewById(R.id.day_lv);
        } else {
            dayLoopView = datePickerView.findViewById(R.id.year_lv);
            monthLoopView = datePickerView.findViewById(R.id.month_lv);
            yearLoopView = datePickerView.findViewById(R.id.day_lv);
        }

        yearLabels = new ArrayList<>();
        monthLabels = new ArrayList<>();
        dayLabels = new ArrayList<>();

        yearValues = new ArrayList<>();
        monthValues = new ArrayList<>();
        dayValues = new ArrayList<>();
        dayValues28 = new ArrayList<>();
        dayValues29 = new ArrayList<>();
        dayValues30 = new ArrayList<>();
        dayValues31 = new ArrayList<>();

        // Covers 300 years, 1900 through 2199. A wheel index is the year minus 1900, so 1990 sits
        // at index 90.
        for (int i = 0; i < 300; i++) {
            yearValues.add(String.valueOf(i + 1900));
            yearLabels.add(String.valueOf(i + 1900) + yearSuffix);
        }

        for (int i = 0; i < 12; i++) {
            // The day is reset to 1 before formatting so a month with fewer days cannot roll over.
            // Without it, on the 31st month index 1 would resolve to early March, and February
            // would be labelled as March.
            calendar.set(Calendar.MONTH, i);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            monthValues.add(String.valueOf(i + 1));
            monthLabels.add(monthFormat.format(calendar.getTimeInMillis()));
        }

        // One pass fills all four lists: i runs 0 to 30, giving day numbers 1 to 31, and each list
        // stops at its own length.
        for (int i = 0; i < 31; i++) {
            if (i < 28)
                dayValues28.add(String.valueOf(i + 1));
            if (i < 29)
                dayValues29.add(String.valueOf(i + 1));
            if (i < 30)
                dayValues30.add(String.valueOf(i + 1));
            if (i < 31)
                dayValues31.add(String.valueOf(i + 1));
        }

        // The day wheel starts with 31 days; updateBirthDate shortens it once any wheel moves.
        dayValues = dayValues31;
        for (int i = 0; i < dayValues.size(); i++) {
            dayLabels.add(dayValues.get(i) + daySuffix);
        }
        // yearLoopView receives the years (no wrap-around) and dayLoopView the days, whichever
        // column ids they were bound to above. updateBirthDate and the initial positions below
        // rely on this pairing.
        setupLoopView(yearLoopView, yearLabels, true, 15);
        setupLoopView(monthLoopView, monthLabels, false, 15);
        setupLoopView(dayLoopView, dayLabels, false, 15);

        // The stored birth date is parsed via parseDate. If that throws, or no row was loaded, the
        // wheels start on the default already in birthCalendar.
        Calendar startDate = Calendar.getInstance();
        if (resumeParent != null) {
            try {
                startDate.setTimeInMillis(parseDate(resumeParent.getZBIRTHDATE()));
            } catch (Exception e) {
                e.printStackTrace();
                startDate.setTimeInMillis(birthCalendar.getTimeInMillis());
            }
        } else {
            startDate.setTimeInMillis(birthCalendar.getTimeInMillis());
        }
        // What is saved starts from the date the wheels start on, so an untouched date is kept.
        birthCalendar.setTimeInMillis(startDate.getTimeInMillis());

        // Positions are indices into the lists above: year 1990 goes to 90, July goes to 6 because
        // Calendar months are 0-based, and day 15 goes to 14.
        yearLoopView.setInitPosition(startDate.get(Calendar.YEAR) - 1900);
        monthLoopView.setInitPosition(startDate.get(Calendar.MONTH));
        dayLoopView.setInitPosition(startDate.get(Calendar.DAY_OF_MONTH) - 1);

        setupLoopListeners();
    }

    /**
     * Loads labels into a wheel and sets its text size; setNoLoop stops wrap-around, and only the
     * year wheel uses it.
     */
    private void setupLoopView(LoopView loopView, List<String> labels, boolean setNoLoop, int textSize) {
        loopView.setItems(labels);
        loopView.setItems(labels);
        loopView.setTextSize(textSize);
        if (setNoLoop)
            loopView.setNotLoop();
    }

    /**
     * All three wheels share one handler, so any wheel change re-derives the whole date from the
     * current positions of all three.
     */
    private void setupLoopListeners() {
        yearLoopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateBirthDate();
            }
        });
        monthLoopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateBirthDate();
            }
        });
        dayLoopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateBirthDate();
            }
        });
    }


    /**
     * Reads year and month from the wheel positions, picks the day list for that month and
     * rebuilds the day wheel. It then reads the day 250 ms later on handler and writes the full
     * date into birthCalendar and birthDateTv.
     */
    private void updateBirthDate() {
        selectedYear = Integer.parseInt(yearValues.get(yearLoopView.getSelectedItem()));
        selectedMonth = Integer.parseInt(monthValues.get(monthLoopView.getSelectedItem()));
        if (selectedMonth == 1 || selectedMonth == 3
                || selectedMonth == 5 || selectedMonth == 7
                || selectedMonth == 8 || selectedMonth == 10
                || selectedMonth == 12) {
            dayValues = dayValues31;
        } else if (selectedMonth != 2) {
            dayValues = dayValues30;
        }

        // Leap years follow the Gregorian rule: 2000 divides by 400 and gets 29 days. 1900 divides
        // by 100 but not 400, so it gets 28, and 2024 divides by 4, so it gets 29.
        if (selectedMonth == 2
                && (selectedYear % 400 == 0 || (selectedYear % 100 != 0 && selectedYear % 4 == 0))) {
            if (selectedMonth == 2) {
                dayValues = dayValues29;
            }
        } else if (selectedMonth == 2) {
            dayValues = dayValues28;
        }
        // dayLabels is the same list object first handed to the day wheel; it is cleared and
        // refilled in place before setItems.
        dayLabels.clear();
        for (int i = 0; i < dayValues.size(); i++) {
            dayLabels.add(dayValues.get(i) + daySuffix);
        }

        dayLoopView.setItems(dayLabels);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The day index reads from the list chosen above, and the month is made 0-based
                // for Calendar, so picking March 2001 day 15 sets (2001, 2, 15).
                selectedDay = Integer.parseInt(dayValues.get(dayLoopView.getSelectedItem()));
                birthCalendar.set(selectedYear, selectedMonth - 1, selectedDay);
                birthDateTv.setText(dateFormat.format(birthCalendar.getTimeInMillis()));
            }
        }, 250);
    }

    /**
     * Loads the first parent row for moduleEnt and moduleZpk into the form. An empty result leaves
     * resumeParent null, so saveResume inserts a row instead of updating one.
     */
    private void populateFields() {
        resumeParents = dbHelper.queryParentsByModuleAndEnt(moduleEnt, moduleZpk);
        if (resumeParents.size() > 0) {
            resumeParent = resumeParents.get(0);
            firstNameEt.setText(resumeParent.getZFIRSTNAME());
            lastNameEt.setText(resumeParent.getZLASTNAME());
            try {
                // The stored value is turned into a Date for display; if that throws, today's date
                // is shown. The wheels resolve the date separately through parseDate in
                // initDatePicker.
                birthDateTv.setText(dateFormat.format(new Date(resumeParent.getZBIRTHDATE())));
            } catch (Exception e) {
                birthDateTv.setText(dateFormat.format(System.currentTimeMillis()));
            }
            phoneEt.setText(resumeParent.getZPHOTONO());
            emailEt.setText(resumeParent.getZEMAIL());
            faxEt.setText(resumeParent.getZFAX());
            streetEt.setText(resumeParent.getZADDRESS());
            aptEt.setText(resumeParent.getZAPT());
            cityEt.setText(resumeParent.getZCITY());
            stateEt.setText(resumeParent.getZSTATE());
            countryEt.setText(resumeParent.getZCOUNTRY());
            zipEt.setText(resumeParent.getZZIP());
            photoName = resumeParent.getZPHOTO();
            // Stored names carry no extension. Adding .jpg lets loadScaledBitmap and later deletes
            // address the file, and saveResume strips it again.
            if (photoName != null && !photoName.isEmpty()) {
                photoName = photoName + ".jpg";
                photoIv.setImageBitmap(imageStore.loadScaledBitmap(BasicinfoActivity.this, photoName));
                hasPhoto = true;

            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // finish is overridden to validate and save, so Done goes through that check rather
            // than closing directly.
            case R.id.basicdone_tv:
                finish();
                break;
            case R.id.birth_llayout:
                // keyboardListening is false only for the toggle call, so the layout listener
                // skips any pass that runs during it.
                if (SystemUtils.isKeyboardShown(BasicinfoActivity.this)) {
                    keyboardListening = false;
                    SystemUtils.toggleKeyboard(BasicinfoActivity.this);
                    keyboardListening = true;
                }
                if (!datePopup.isShowing()) {
                    // measure(0, 0) uses unspecified specs, so datePickerView has a measured
                    // height before the delayed task below reads it.
                    datePopup.getContentView().measure(0, 0);
                    datePopup.showAtLocation(birthDateTv, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    // After 300 ms, if the keyboard is gone, scrollLayout is shown at the picker's
                    // height. This adds space at the bottom of the form equal to the popup.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!SystemUtils.isKeyboardShown(BasicinfoActivity.this)) {
                                scrollLayout.setVisibility(View.VISIBLE);
                                ViewGroup.LayoutParams layoutParams = scrollLayout.getLayoutParams();
                                layoutParams.height = datePickerView.getMeasuredHeight();
                                scrollLayout.setLayoutParams(layoutParams);
                            }
                        }
                    }, 300);
                }
                break;
            case R.id.photo_iv:
                // hasPhoto picks the dialog: add-photo when empty, delete when a photo is shown.
                // Both go through SystemUtils.setDialogSize with bottom gravity; show() is never
                // called on them in this class.
                if (!hasPhoto) {
                    SystemUtils.setDialogSize(photoDialog, BasicinfoActivity.this, 0.9, 0, Gravity.BOTTOM);
                } else {
                    SystemUtils.setDialogSize(deletePhotoDialog, BasicinfoActivity.this, 0.9, 0, Gravity.BOTTOM);
                }
                break;
            case R.id.takephoto_tv:
                photoDialog.dismiss();
                checkCameraPermission();
                break;
            case R.id.chosephoto_tv:
                photoDialog.dismiss();
                checkGalleryPermission();
                break;
            case R.id.cancel_tv:
                photoDialog.dismiss();
                break;
            case R.id.dialogok_tv:
                errorDialog.dismiss();
                break;
            case R.id.deletephoto_tv:
                deletePhoto();
                break;
            case R.id.deletecancel_tv:
                deletePhotoDialog.dismiss();
                break;
            case R.id.phone_llayout:
                KeyboardUtils.showKeyboard(phoneEt, BasicinfoActivity.this);
                break;
            case R.id.email_llayout:
                KeyboardUtils.showKeyboard(emailEt, BasicinfoActivity.this);
                break;
            case R.id.fax_llayout:
                KeyboardUtils.showKeyboard(faxEt, BasicinfoActivity.this);
                break;
            // The done button lives in the popup's layout but shares this listener. It closes the
            // popup and removes the bottom space added when the popup opened.
            case R.id.pickerdone_iv:
                if (datePopup.isShowing()) {
                    datePopup.dismiss();
                    scrollLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Removes the file at once, but the database keeps naming it until saveResume writes the null
     * photoName.
     */
    private void deletePhoto() {
        if (photoName != null) {
            imageStore.deleteImage(photoName, BasicinfoActivity.this);
            photoName = null;
        }
        photoIv.setImageResource(R.drawable.photo2x);
        hasPhoto = false;
        deletePhotoDialog.dismiss();
    }


    /**
     * Request code 1 is shared by the camera permission request and the capture activity result.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * Points the capture at a new file named by a random UUID in the app's databases folder. Any
     * previous photo file is deleted first, so it is gone even if the capture is cancelled.
     */
    private void launchCamera() {
        File photoDir = new File("/data/data/" + "com.velrevio.quickresume" + "/databases");
        if (!photoDir.exists()) {
            try {
                photoDir.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (photoName != null) {
            imageStore.deleteImage(photoName, BasicinfoActivity.this);
        }
        photoName = UUID.randomUUID().toString() + ".jpg";
        File imageFile = new File(photoDir, photoName);
        photoUri = Uri.fromFile(imageFile);
        Intent intent = new Intent();
        // From Android N a file Uri cannot be handed to another app. A FileProvider content Uri is
        // used instead, with the package name as authority, and read permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(BasicinfoActivity.this, getPackageName(), imageFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 1);
    }


    /**
     * Storage permission is requested under galleryRequestCode; a denial shows no message, unlike
     * the camera path.
     */
    private void checkGalleryPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, galleryRequestCode);
        }
    }

    @Override
    public void finish() {
        if (datePopup.isShowing()) {
            datePopup.dismiss();
        }
        // A non-empty email must pass AppStoreHelper.isEmail. Otherwise the error dialog is
        // shown and the activity stays open without saving. An empty email always saves.
        boolean allOk = false;
        if (emailEt.getText() != null && !emailEt.getText().toString().isEmpty()) {
            if (AppStoreHelper.isEmail(emailEt.getText().toString())) {
                allOk = true;
            } else {
                SystemUtils.setDialogSize(errorDialog, BasicinfoActivity.this, 0.8, 0.5, Gravity.CENTER);
                dialogMessageTv.setText(getString(R.string.TheEmailformatisnotcorrect));
            }
        }

        if (allOk || emailEt.getText().toString().isEmpty()) {
            saveResume();
            super.finish();
            overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
        }

    }

    /**
     * Writes the photo name to the resume row and every field to the parent row, updating or
     * inserting it, then compares the result with the opening snapshot.
     */
    private void saveResume() {
        // replace drops every .jpg in the name, turning a name like abc.jpg back into abc as
        // stored.
        if (photoName != null) {
            photoName = photoName.replace(".jpg", "");
        }
        // Scans all resumes for the one whose Z_PK equals resumeZpk; if none matches, the photo
        // name is written to no resume.
        List<ZTBRESUME> allResumes = dbHelper.queryResumes();
        for (int i = 0; i < allResumes.size(); i++) {
            if (allResumes.get(i).getZ_PK() == resumeZpk) {
                ZTBRESUME resume = allResumes.get(i);
                resume.setZPHOTONAME(photoName);
                dbHelper.updateResume(resume);
                break;
            }
        }

        if (resumeParent != null) {
            resumeParent.setZADDRESS(streetEt.getText().toString());
            resumeParent.setZAPT(aptEt.getText().toString());
            resumeParent.setZBIRTHDATE(formatDate(birthCalendar.getTimeInMillis()));
            resumeParent.setZCITY(cityEt.getText().toString());
            resumeParent.setZCOUNTRY(countryEt.getText().toString());
            resumeParent.setZEMAIL(emailEt.getText().toString());
            resumeParent.setZFAX(faxEt.getText().toString());
            resumeParent.setZFIRSTNAME(firstNameEt.getText().toString());
            resumeParent.setZLASTNAME(lastNameEt.getText().toString());
            resumeParent.setZPHOTO(photoName);
            resumeParent.setZPHOTONO(phoneEt.getText().toString());
            resumeParent.setZSTATE(stateEt.getText().toString());
            resumeParent.setZZIP(zipEt.getText().toString());
            dbHelper.updateParentContact(resumeParent);
        } else {
            // A new row is tied to its module through Z_ENT and ZREL_ALLMODULE from the extras,
            // and resumeParent keeps referring to it afterwards.
            resumeParent = new ZTBPARENT();
            resumeParent.setZ_ENT(moduleEnt);
            resumeParent.setZREL_ALLMODULE(moduleZpk);
            resumeParent.setZADDRESS(streetEt.getText().toString());
            resumeParent.setZAPT(aptEt.getText().toString());
            resumeParent.setZBIRTHDATE(formatDate(birthCalendar.getTimeInMillis()));
            resumeParent.setZCITY(cityEt.getText().toString());
            resumeParent.setZCOUNTRY(countryEt.getText().toString());
            resumeParent.setZEMAIL(emailEt.getText().toString());
            resumeParent.setZFAX(faxEt.getText().toString());
            resumeParent.setZFIRSTNAME(firstNameEt.getText().toString());
            resumeParent.setZLASTNAME(lastNameEt.getText().toString());
            resumeParent.setZPHOTO(photoName);
            resumeParent.setZPHOTONO(phoneEt.getText().toString());
            resumeParent.setZSTATE(stateEt.getText().toString());
            resumeParent.setZZIP(zipEt.getText().toString());
            dbHelper.insertParentWithModule(resumeParent);
        }

        // checkChanged reads resumeParent, which is non-null after either branch above.
        checkChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        titleTv.setSelected(true);
        BasicinfoActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BasicinfoActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        titleTv.setSelected(true);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (permissions.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                // Only a camera denial explains itself through the error dialog.
                dialogMessageTv.setText(getString(R.string.CameraPermission));
                SystemUtils.setDialogSize(errorDialog, BasicinfoActivity.this, 0.8, 0.5, Gravity.CENTER);
            }
        } else if (requestCode == galleryRequestCode) {
            if (permissions.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
        }
    }

    private void openGallery() {
        // The pick result returns as request code 2, with the chosen item in data.getData().
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 2);
    }


    /**
     * Request code 1 is the camera, whose output already sits at photoUri; 2 is the gallery. On
     * any non-OK result hasPhoto is cleared, but only the camera case resets the image, since
     * launchCamera already deleted the old file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                handlePhoto(photoUri, requestCode);

            } else if (requestCode == 2) {
                photoUri = data.getData();
                handlePhoto(photoUri, requestCode);
            }
        } else {
            hasPhoto = false;

            if (requestCode == 1) {
                photoIv.setImageDrawable(getResources().getDrawable(R.drawable.photo2x));
            }
        }
    }

    /**
     * Decodes the picture from the Uri; for a gallery pick it deletes the previous file and stores
     * the bitmap under a new UUID name via saveBitmap. Both cases pass the file's path in the
     * databases folder, together with the bitmap, to rotateBitmap for display. An IOException is
     * only logged, leaving photoIv and hasPhoto unchanged.
     */
    private void handlePhoto(Uri uri, int requestCode) {
        try {
            InputStream stream = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            if (requestCode == 2) {
                if (photoName != null) {
                    imageStore.deleteImage(photoName, BasicinfoActivity.this);
                }
                photoName = UUID.randomUUID().toString() + ".jpg";
                imageStore.saveBitmap(BasicinfoActivity.this, bitmap, uri, photoName);
            }
            File outputImage = new File("/data/data/" + "com.velrevio.quickresume" + "/databases", photoName);
            photoIv.setImageBitmap(imageStore.rotateBitmap(outputImage.toString(), bitmap));
            hasPhoto = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The popup spans the width and wraps its height, and its done button uses this activity's
     * onClick. It must run before initDatePicker, which finds the wheels inside datePickerView.
     */
    private void initDatePopup() {
        datePickerView = LayoutInflater.from(BasicinfoActivity.this).inflate(R.layout.basicdatepoplayout, null);
        pickerDoneIv = datePickerView.findViewById(R.id.pickerdone_iv);
        datePopup = new PopupWindow(datePickerView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        datePopup.setAnimationStyle(R.style.PopupAnimation);
        pickerDoneIv.setOnClickListener(this);
    }

    /**
     * On API 21 and above, content is laid out under the status bar, and a global layout listener
     * tracks the visible frame, which shrinks when the soft keyboard opens.
     */
    private void setupLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 21
            final View decorView = BasicinfoActivity.this.getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (keyboardListening) {
                        Rect rect = new Rect();
                        decorView.getWindowVisibleDisplayFrame(rect);
                        // Work runs only when the visible bottom moves, and rootLayout is resized
                        // to end there: with a visible bottom of 1200 px and rootLayout's top at
                        // 80, its height becomes 1120.
                        if (screenBottom != rect.bottom) {
                            screenBottom = rect.bottom;
                            scrollLayout.setVisibility(View.GONE);
                            ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
                            layoutParams.height = rect.bottom - rootLayout.getTop();
                            rootLayout.setLayoutParams(layoutParams);
                            // When the keyboard is up, the date popup closes and text cursors
                            // show; when it is down, cursors hide. datePopup is null-checked
                            // because layout passes can come before initDatePopup creates it.
                            if (SystemUtils.isKeyboardShown(BasicinfoActivity.this) && datePopup != null) {
                                datePopup.dismiss();
                                setCursorVisibleAll(true);
                            } else if (!SystemUtils.isKeyboardShown(BasicinfoActivity.this)) {
                                setCursorVisibleAll(false);
                            }
                        }
                    }
                }
            });
        }
    }

    private void setCursorVisibleAll(boolean isVisible) {
        firstNameEt.setCursorVisible(isVisible);
        lastNameEt.setCursorVisible(isVisible);
        phoneEt.setCursorVisible(isVisible);
        emailEt.setCursorVisible(isVisible);
        faxEt.setCursorVisible(isVisible);
        streetEt.setCursorVisible(isVisible);
        aptEt.setCursorVisible(isVisible);
        cityEt.setCursorVisible(isVisible);
        stateEt.setCursorVisible(isVisible);
        countryEt.setCursorVisible(isVisible);
        zipEt.setCursorVisible(isVisible);
    }

    /**
     * Concatenates the 13 loaded fields without separators, so a null field appears as the text
     * null. With no row loaded the snapshot stays empty.
     */
    private void takeSnapshot() {
        originalSnapshot = new StringBuilder();
        currentSnapshot = new StringBuilder();
        originalSnapshot.delete(0, originalSnapshot.length());
        if (resumeParent != null) {
            originalSnapshot.append(resumeParent.getZADDRESS()
                    + resumeParent.getZAPT()
                    + resumeParent.getZBIRTHDATE()
                    + resumeParent.getZCITY()
                    + resumeParent.getZCOUNTRY()
                    + resumeParent.getZEMAIL()
                    + resumeParent.getZFAX()
                    + resumeParent.getZFIRSTNAME()
                    + resumeParent.getZLASTNAME()
                    + resumeParent.getZPHOTO()
                    + resumeParent.getZPHOTONO()
                    + resumeParent.getZSTATE()
                    + resumeParent.getZZIP());
        }
    }

    /**
     * currentSnapshot is created in takeSnapshot, so that must have run first. The flag is set
     * only on a difference and never cleared here. A field loaded as null but saved from its
     * EditText as an empty string compares different. A newly inserted row always differs from the
     * empty snapshot, because its photo part is never empty.
     */
    private void checkChanged() {
        currentSnapshot.delete(0, currentSnapshot.length());
        currentSnapshot.append(resumeParent.getZADDRESS()
                + resumeParent.getZAPT()
                + resumeParent.getZBIRTHDATE()
                + resumeParent.getZCITY()
                + resumeParent.getZCOUNTRY()
                + resumeParent.getZEMAIL()
                + resumeParent.getZFAX()
                + resumeParent.getZFIRSTNAME()
                + resumeParent.getZLASTNAME()
                + resumeParent.getZPHOTO()
                + resumeParent.getZPHOTONO()
                + resumeParent.getZSTATE()
                + resumeParent.getZZIP());
        if (!currentSnapshot.toString().equals(originalSnapshot.toString())) {
            Constants.IsChange = true;
        }
    }
}
