/*
 * Shared base for the app's screens. onCreate attaches a presenter, opens the resume database and
 * preferences, makes the status bar transparent, inflates the subclass layout, and then builds the
 * dialogs, the ad banner and the date formatters, in that order. Subclasses supply the layout and
 * presenter and reuse the helpers for navigation, date formatting and parsing, address text, PDF
 * sharing and list visibility. restoreResume duplicates a resume with its modules and their
 * entries inside one database transaction, copying its PDF and photo under fresh random names, and
 * reports the new row id through onRestored. onDestroy clears pending handler work and detaches
 * the presenter.
 */
package com.velrevio.quickresume.views.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velrevio.quickresume.R;
import com.velrevio.quickresume.entity.ZTBALLMODULE;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.utils.AppStoreHelper;
import com.velrevio.quickresume.utils.AssetCopier;
import com.velrevio.quickresume.utils.HourFormatUtils;
import com.velrevio.quickresume.utils.ResumeDatabase;
import com.velrevio.quickresume.utils.ScreenUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.utils.ads.AdManager;
import com.velrevio.quickresume.utils.billing.BillingManager;
import com.velrevio.quickresume.utils.pdf.ResumeExporter;
import com.velrevio.quickresume.views.base.BaseView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The activity must itself be a V, because onCreate hands this to the presenter cast to V.
 */
public abstract class BaseActivity<V extends BaseView, P extends BasePresenter<V>> extends QuickBaseActivity implements BaseView
{
    /**
     * Created in onCreate only while still null, and detached in onDestroy.
     */
    private P presenter;
    public BillingManager activityHelper;
    public ResumeDatabase dbHelper;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    protected LinearLayout statusBarContainer;
    /**
     * Pixel height of the system status bar, stored by setStatusBarPadding.
     */
    protected int statusBarHeight;
    public Handler handler;
    /**
     * Reused by openActivity; it is first created in initFormatters, so openActivity needs
     * onCreate to have finished.
     */
    protected Intent intent;
    /**
     * All three formats use English month names whatever the device language; dateTimeFormat
     * follows the device 24-hour setting.
     */
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat monthYearFormat;
    public SimpleDateFormat dateTimeFormat;
    /**
     * Non-cancelable dialog built by initCopyDialog; restoreResume dismisses it when it ends.
     */
    public AlertDialog restoreDialog;
    public View dialogView;
    public EditText dialogInput;
    public TextView dialogCancelView, dialogConfirmView;
    public boolean enabled = true;
    public String className = getClass().getName();
    public AlertDialog progressDialog;
    public AdView adView;
    public AdManager adHelper;
    public View progressView;
    /**
     * Bottom edge of the window's visible frame as last seen by the keyboard listener; the
     * listener acts only when this changes.
     */
    public int lastVisibleBottom;
    public AlertDialog confirmDialog;

    protected abstract int getLayoutId();

    protected abstract P createPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (presenter == null) {
            presenter = createPresenter();
        }
        // The cast is unchecked, so a subclass that is not a V fails only when the presenter uses
        // it as one.
        presenter.attachView((V) this);
        dbHelper = ResumeDatabase.getInstance(getApplicationContext());
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The language index is read from preferences and defaults to 0 when none is stored.
        SystemUtils.setLanguage(getBaseContext(), prefs.getInt("Language", 0));
        handler = new Handler();
        // This runs before setContentView and lets the layout draw under the status bar, which is
        // why initViews pads the status_bar_view to the bar's height.
        setTransparentStatusBar();
        setContentView(getLayoutId());
        // Runs after setContentView because it looks up views in the inflated layout.
        initViews();
        initFormatters();
    }

    protected void initViews() {
        statusBarContainer = findViewById(R.id.status_bar_view);
        setStatusBarPadding(statusBarContainer);
        initCopyDialog();
        initProgressDialog();
        initVideoDialog();
        initErrorDialog();
        initUtils();
        adHelper =  new AdManager(this, this);
        adView = new AdView(getApplicationContext());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Banner height in dp is the screen width in dp divided by 8.28, rounded up; a width that
        // converts to 414 dp gives 414 / 8.28 = 50.
        int height = (int) Math.ceil(ScreenUtils.pxToDp(getApplicationContext(), ScreenUtils.getScreenWidth(getApplicationContext())) / 8.28);
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, height));
        AdManager.setBannerView(adView);
    }

    protected void initFormatters() {
        intent = new Intent();
        dateFormat = new SimpleDateFormat("MMM dd,yyyy", Locale.ENGLISH);
        monthYearFormat = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
        // Picks the pattern that matches the device clock setting, so created and modified times
        // stored by restoreResume show either 14:30 or 02:30 PM.
        if (HourFormatUtils.is24HourFormat(this))
            dateTimeFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm", Locale.ENGLISH);
        else
            dateTimeFormat = new SimpleDateFormat("MMM dd,yyyy hh:mm aa", Locale.ENGLISH);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // A null token removes every pending callback and message, so no posted work runs
            // after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.leftin, R.anim.rightout);
    }

    public void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content extend under the status bar, and
            // LIGHT_STATUS_BAR requests dark status bar icons for a light background.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public void setStatusBarPadding(LinearLayout statusBarLayout) {
        //获取status_bar_height资源的 id
        Resources resources = this.getResources();
        // The dimension comes from the platform's own resources, not the app's.
        int resourceId  = resources.getIdentifier("status_bar_height", "dimen", "android");
        //根据 id 获取尺寸
        int statusBarHeight = resources.getDimensionPixelSize(resourceId);
        ViewGroup.LayoutParams lp = statusBarLayout.getLayoutParams();
        lp.height = statusBarHeight;
        statusBarLayout.setLayoutParams(lp);
        statusBarContainer = statusBarLayout;
        this.statusBarHeight = statusBarHeight;
    }

    @Override
    public void openActivity(Class className, Bundle bundle) {
        // With a bundle, its extras are added to the shared intent, which keeps any extras put
        // there before; without one, a fresh intent replaces it.
        if (bundle != null)
            intent.putExtras(bundle);
        else
            intent = new Intent();
        intent.setClass(this, className);
        startActivity(intent);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public String formatDate(long date) {
        // The long is formatted as a timestamp, for example a moment on 5 March 2020 gives "Mar
        // 05,2020".
        return dateFormat.format(date);
    }

    public long parseDate(String date) {
        // Tries the platform's lenient string parser first, then the year-month-day pattern with
        // Chinese markers; if both fail, the current time is returned instead of an error.
        try {
            return new Date(date).getTime();
        } catch (Exception e) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
            Date parsedDate;
            try {
                parsedDate = simpleDateFormat.parse(date);
            } catch (ParseException e1) {
                return System.currentTimeMillis();
            }
            return parsedDate.getTime();
        }
    }

    public long parseMonthYear(String date) {
        // A day of 1 is appended so a month and year string becomes a full date; "Mar 2020"
        // becomes "Mar 2020 ,1". In the fallback, SimpleDateFormat parses from the start and
        // ignores the trailing " ,1"; if that also fails, the current time is returned.
        String dateHelper = date + " ,1";
        try {
            return new Date(dateHelper).getTime();
        } catch (Exception e) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月");
            Date parsedDate;
            try {
                parsedDate = simpleDateFormat.parse(dateHelper);
            } catch (ParseException e1) {
                return System.currentTimeMillis();
            }
            return parsedDate.getTime();
        }
    }

    public String formatMonthYear(long date) {
        return monthYearFormat.format(date);
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onReady() {

    }

    public void exportResumePdf(ZTBRESUME resume) {
        try {
            // The temp folder is created if absent, or emptied if present, so it holds only the
            // PDF being shared.
            File targetDir = new File("/data/data/com.velrevio.quickresume/temppdf");
            if (!targetDir.exists()) {
                targetDir.mkdir();
            } else
                AssetCopier.clearDirectory(targetDir);
            // The PDF is stored under its generated name and copied out under the resume's own
            // name, so the shared file carries that name; a separator in it becomes "_" so the
            // copy stays in temppdf.
            String fileName = resume.getZRESUMENAME().replace(File.separatorChar, '_');
            AssetCopier.copyFile(
                    "/data/data/com.velrevio.quickresume/databases" + File.separator +
                            resume.getZPDFNAME() + ".pdf", "/data/data/com.velrevio.quickresume/temppdf" + File.separator + fileName + ".pdf");
            AppStoreHelper.sharePdf(this, "/data/data/com.velrevio.quickresume/temppdf" + File.separator + fileName + ".pdf", getString(R.string.Resume));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in copying or sharing ends in a short "error" toast instead of a crash.
            showToast("error");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        //屏蔽快速点击
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Swallowing the ACTION_DOWN keeps the press from reaching any view, which blocks a
            // tap that SystemUtils counts as too fast after the previous one.
            if (SystemUtils.isRapidClick()) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void initCopyDialog() {
        dialogView = getLayoutInflater().inflate(R.layout.copydialoglayout,null);
        // Subclasses wire the cancel and confirm views and read the input field themselves.
        restoreDialog = new AlertDialog.Builder(this, R.style.dialogNoBg).setView(dialogView).setCancelable(false).create();
        dialogCancelView = dialogView.findViewById(R.id.dialogCancel_tv);
        dialogConfirmView = dialogView.findViewById(R.id.dialogConfirm_tv);
        dialogInput = dialogView.findViewById(R.id.dialog_et);
    }

    /**
     * Returns the adapter position of the visible child showing the most pixels along the given
     * orientation: height for vertical, width for horizontal. Children at 120, 300 and 80 visible
     * pixels give the middle one's position, and equal sizes keep the earlier one. It expects a
     * LinearLayoutManager; any exception returns 0.
     */
    public int findMostVisiblePosition(RecyclerView recyclerView, int orientation) {
        int mostPos = 0, maxVisible = 0;
        try {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            mostPos = firstVisibleItemPosition;
            for (int position = firstVisibleItemPosition; position <= lastVisibleItemPosition; position++) {
                // Layout children are indexed from the first visible item, so position minus first
                // gives the child index.
                int currentPos = position - firstVisibleItemPosition;
                View view = linearLayoutManager.getChildAt(currentPos);
                if (view == null) continue;
                Rect rect = new Rect();
                view.getLocalVisibleRect(rect);
                int curVisibleSize = rect.bottom - rect.top;
                if (orientation == RecyclerView.HORIZONTAL)
                    curVisibleSize = rect.right - rect.left;
                if (curVisibleSize > maxVisible) {
                    mostPos = position;
                    maxVisible = curVisibleSize;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        // An empty list reports -1 from findFirstVisibleItemPosition, and that is clamped to 0.
        return mostPos >= 0 ? mostPos : 0;
    }

    public void initProgressDialog() {
        progressView = LayoutInflater.from(this).inflate(R.layout.filesprogresslayout, null);
        progressDialog = new AlertDialog.Builder(this, R.style.dialogNoBg).setView(progressView).setCancelable(false).create();
    }

    /**
     * Builds up to three lines, skipping blank fields: street and apartment; the joined country,
     * state and city followed by the zip; then phone and email. Only street "A" and zip "B" gives
     * "A" and "B" on separate lines, because the zip line starts only when a country, state or
     * city is set.
     */
    public void bindAddress(ZTBPARENT parent, TextView adr_tv) {
        StringBuilder address = new StringBuilder();
        if (!TextUtils.isEmpty(parent.getZADDRESS())) {
            address.append(parent.getZADDRESS());
        }
        if (!TextUtils.isEmpty(parent.getZAPT())) {
            address.append(" " + parent.getZAPT());
        }
        if (!TextUtils.isEmpty(parent.getZCOUNTRY()) ||
                !TextUtils.isEmpty(parent.getZSTATE()) ||
                !TextUtils.isEmpty(parent.getZCITY())) {
            address.append("\n" + ResumeExporter.joinNonEmpty(parent.getZCOUNTRY(), parent.getZSTATE(), parent.getZCITY()));
        }
        if (!TextUtils.isEmpty(parent.getZZIP())) {
            address.append(" " + parent.getZZIP());
        }
        if (!TextUtils.isEmpty(parent.getZPHOTONO())) {
            address.append("\n" + getText(R.string.Tel) + ": " + parent.getZPHOTONO());
        }
        if (!TextUtils.isEmpty(parent.getZEMAIL())) {
            address.append(" " + getText(R.string.Email) + ": " + parent.getZEMAIL());
        }
        adr_tv.setText(address.toString());
    }

    /**
     * 恢复简历
     */
    public void restoreResume(ZTBRESUME resume, int position) {
        // Inserts a copy of the resume at display order position + 1, with fresh file names and
        // current created and modified times. It reads all modules and their entries first, so the
        // inserts that follow cannot mix in the new rows. The new resume row is found again by its
        // unique PDF name to learn its key.
        boolean deleteFlag = false;
        try {
            // A transaction that is already open is reused instead of nested.
            if (!dbHelper.inTransaction()) //确保发生异常时可以回滚
                dbHelper.beginTransaction();
            List<ZTBALLMODULE> allmodules = dbHelper.queryModules(resume.getZ_PK());//所有该简历相关的模块
            List<List<ZTBPARENT>> allParentContainers = new ArrayList<>();
            for (int i = 0; i < allmodules.size(); i++) {
                List<ZTBPARENT> tempContainer = new ArrayList<>();
                tempContainer.addAll(dbHelper.queryParents(allmodules.get(i).getZ_PK()));
                allParentContainers.add(tempContainer);
            }
            // Random names keep the copies from overwriting the source resume's PDF and photo
            // files.
            String nPdfName = UUID.randomUUID().toString();
            AssetCopier.copyFile(new File("/data/data/com.velrevio.quickresume/databases", resume.getZPDFNAME() + ".pdf").toString(),
                    new File("/data/data/com.velrevio.quickresume/databases", nPdfName + ".pdf").toString());
            resume.setZPDFNAME(nPdfName);
            String nPhotoName = UUID.randomUUID().toString();
            if (resume.getZPHOTONAME() != null && !resume.getZPHOTONAME().isEmpty()) {
                AssetCopier.copyFile(new File("/data/data/com.velrevio.quickresume/databases", resume.getZPHOTONAME() + ".jpg").toString(),
                        new File("/data/data/com.velrevio.quickresume/databases", nPhotoName + ".jpg").toString());
                resume.setZPHOTONAME(nPhotoName);
            }

            // Position 2 gives display order 3.
            resume.setZDISPLAYORDER(position + 1);
            resume.setZCREATTIME(dateTimeFormat.format(System.currentTimeMillis()));
            resume.setZMODIFIEDTIME(dateTimeFormat.format(System.currentTimeMillis()));
            Long resumeId = dbHelper.insertResume(resume);

            //查找刚插入的简历，找到后才会在失败时删除复制的文件
            boolean found = false;
            // The PDF name was generated just above, so at most one row matches it.
            List<ZTBRESUME> allResume = dbHelper.queryResumes();
            for (int i = 0; i < allResume.size(); i++) {
                if (allResume.get(i).getZPDFNAME().equals(nPdfName)) {
                    resume = allResume.get(i);
                    found = true;
                    break;
                }
            }
            if (found) {
                for (int i = 0; i < allmodules.size(); i++) {
                    allmodules.get(i).setZREL_RESUME(resume.getZ_PK());
                }
            }
            // Copied files are removed on failure only once the new row has been found.
            deleteFlag = found;
            for (int i = 0; i < allmodules.size(); i++) {//插入模块
                dbHelper.insertModule(allmodules.get(i));
            }
            // Entries are re-linked by index, which relies on the re-queried modules coming back
            // in the same order as the originals.
            List<ZTBALLMODULE> newModules = dbHelper.queryModules(resume.getZ_PK());
            for (int i = 0; i < newModules.size(); i++) {
                for (int j = 0; j < allParentContainers.get(i).size(); j++) {
                    ZTBPARENT temp = allParentContainers.get(i).get(j);
                    temp.setZREL_ALLMODULE(newModules.get(i).getZ_PK());
                }
            }
            for (int i = 0; i < newModules.size(); i++) {
                for (int j = 0; j < allParentContainers.get(i).size(); j++) {
                    ZTBPARENT temp = allParentContainers.get(i).get(j);
                    dbHelper.insertParent(temp);
                }
            }
            // Without this call, endTransaction below rolls back every insert made here.
            dbHelper.setTransactionSuccessful();
            restoreDialog.dismiss();
            onRestored(resumeId);
        } catch (Exception e) {
            e.printStackTrace();
            // resume now refers to the inserted row, so its PDF and photo names are the copied
            // files.
            if (deleteFlag) {
                AssetCopier.deleteFile(new File("/data/data/com.velrevio.quickresume/databases", resume.getZPDFNAME() + ".pdf").toString());
                if (resume.getZPHOTONAME() != null && !resume.getZPHOTONAME().isEmpty()) {
                    AssetCopier.deleteFile(new File("/data/data/com.velrevio.quickresume/databases", resume.getZPHOTONAME() + ".jpg").toString());
                }
            }
            showToast(getString(R.string.RestoreFailure));
        } finally {
            restoreDialog.dismiss();
        }
        // Ends the transaction after the try block, committing on success and rolling back on
        // failure.
        if (dbHelper.inTransaction())
            dbHelper.endTransaction();
    }

    /**
     * Empty hook, called with the new row id after a successful restore.
     */
    public void onRestored(Long resumeId) {

    }

    /**
     * 监听软键盘弹出与收起，切换输入框光标
     */
    public void setupKeyboardListener(Activity activity, PopupWindow popupWindow, EditText[] editTexts) {
        // Applies the same system UI flags as setTransparentStatusBar, then listens for layout
        // changes on the whole window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(option);
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                // Every global layout fires this listener, so it acts only when the visible
                // frame's bottom edge moves, as when the keyboard opens or closes.
                if (lastVisibleBottom != rect.bottom){
                    lastVisibleBottom = rect.bottom;
                    // When the keyboard is shown and no popup is given, neither branch runs and
                    // the cursors stay as they are.
                    if (SystemUtils.isKeyboardShown(activity) && popupWindow != null) {
                        popupWindow.dismiss();
                        for (EditText editText : editTexts) {
                            editText.setCursorVisible(true);
                        }
                    } else if(!SystemUtils.isKeyboardShown(activity)){
                        for (EditText editText : editTexts) {
                            editText.setCursorVisible(false);
                        }
                    }
                }
            });
        }
    }
}
