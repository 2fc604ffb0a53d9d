/*
 * Main screen that shows every stored resume as a rendered first page in a horizontal list, and
 * can rebuild all the resume PDFs in one pass. onReady reads the resumes from the database,
 * renders page 0 of each PDF on a worker thread, then builds the adapter on the UI thread. When
 * Constants.textChange is set, onResume starts the rebuild pass: showStyle binds one resume into
 * its style layout and adds a layout listener that exports on a worker thread, and onFinished
 * moves updateIndex to the next resume until all are done, then reloads the list. onClick routes
 * the toolbar buttons, the copy-name dialog, the rate dialog and the reward prompt; most actions
 * first pass through checkAdGate. The PDF handle fields are shared by the loader threads and
 * releaseResources, and each load closes the previous set before opening the next.
 */
package com.velrevio.quickresume.views.activity.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.adapter.PdfPreviewAdapter;
import com.velrevio.quickresume.callback.ActionCallback;
import com.velrevio.quickresume.callback.DismissCallback;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.ZTBALLMODULE;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.ImageUtils;
import com.velrevio.quickresume.utils.KeyboardUtils;
import com.velrevio.quickresume.utils.LogUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.utils.AppStoreHelper;
import com.velrevio.quickresume.utils.ads.AdManager;
import com.velrevio.quickresume.utils.ads.RewardAdManager;
import com.velrevio.quickresume.utils.pdf.ResumeExporter;
import com.velrevio.quickresume.views.AppOpenManager;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.velrevio.quickresume.views.activity.addresume.AddResumeActivity;
import com.velrevio.quickresume.views.activity.editresume.EditResumeActivity;
import com.velrevio.quickresume.views.activity.setting.LanguageActivity;
import com.velrevio.quickresume.views.activity.setting.SettingActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Main activity for displaying and managing resumes
 * Features: PDF preview, style selection, export, edit, and copy functionality
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        PdfPreviewAdapter.OnItemClickListener, DismissCallback,
        ResumeExporter.ExportCallback, RewardAdManager.RewardCallback {

    // region UI Views - Big Components
    // Preview and Layout
    ImageView addFileButton, settingButton, copyFileButton, emailButton;
    TextView tipsText, editButton;
    /**
     * Built once in initScrollListeners and added again by every showStyle call; it runs the
     * export after the style layout has been measured.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Cards inside the rate dialog; their clicks go to onClick under rate_cv, nextrate_cv and
     * norate_cv.
     */
    CardView rateCard, nextRateCard, noRateCard;
    LinearLayout previewLayout;
    RelativeLayout tipsLayout;
    /**
     * Horizontal manager, created again on every onReady together with a new adapter.
     */
    LinearLayoutManager pdfLayoutManager;

    // Dialogs
    AlertDialog rateDialog, errorAlertDialog;
    /**
     * Inflated in initDialogs; onDismiss calls initDialogs again, which replaces both dialogs and
     * their views.
     */
    View rateDialogView, errorDialogView;

    // PDF Rendering
    ParcelFileDescriptor pdfFileDescriptor;
    /**
     * The stream, raw descriptor, duplicated descriptor, renderer and page below are written by
     * the onReady and onRestored worker threads, and releaseResources closes them; because each
     * load closes the earlier set first, only the most recent file's handles are open at a time.
     */
    FileInputStream pdfInputStream;
    FileDescriptor pdfFd;
    PdfRenderer pdfRenderer;
    /**
     * Only page 0 of each PDF is opened, so the preview shows the first page only.
     */
    PdfRenderer.Page pdfPage;

    // Text views
    TextView titleText, style1NameText, style2NameText, style3NameText, style4NameText,
            style5NameText, style6NameText, style7NameText;
    /**
     * Address line for styles one to six, filled by bindAddress; style seven uses the four
     * separate contact fields on the next line instead.
     */
    TextView style1BasicText, style2BasicText, style3BasicText, style4BasicText,
            style5BasicText, style6BasicText;
    TextView style7MapText, style7PhoneText, style7FaxText, style7EmailText;
    /**
     * Shared by every error message; showErrorDialog rewrites title, message and OK handler before
     * each use.
     */
    TextView errorTitleText, errorMessageText, errorOkText;

    // Style Layouts
    LinearLayout rootLayout, pdfLayout;
    /**
     * Position in styleLayouts equals the style index stored in currentStyle, so index 0 is
     * style1Layout and index 6 is style7Layout.
     */
    LinearLayout style1Layout, style2Layout, style3Layout, style4Layout,
            style5Layout, style6Layout, style7Layout;
    /**
     * Only indexes 4 and 6 show a photo; showStyle loads it from the entry's ZPHOTO name plus
     * ".jpg".
     */
    ImageView style5Photo, style7Photo;
    /**
     * Most recent page render; the same bitmap is also appended to pageBitmaps.
     */
    Bitmap pageBitmap;
    /**
     * One bitmap per resume, in the same order as resumes, so adapter position i shows
     * resumes.get(i); onReady starts a new list and onRestored appends to the current one.
     */
    List<Bitmap> pageBitmaps;
    RecyclerView pdfRecyclerView;
    PdfPreviewAdapter pdfAdapter;
    /**
     * Host for the banner that onResume asks adHelper to show.
     */
    FrameLayout adContainer;
    //endregion

    // region Data Models
    List<ZTBALLMODULE> modules;
    /**
     * Parent entries of every module that has a non-zero display order and is not hidden; rebuilt
     * by showStyle and read by the export thread.
     */
    List<ZTBPARENT> entries;
    /**
     * Queried again in onReady, onRestored and onResume; its order drives the title text, the copy
     * source and the rebuild pass.
     */
    List<ZTBRESUME> resumes;
    /**
     * Filled by initStyleViews in style index order.
     */
    List<LinearLayout> styleLayouts;
    //endregion

    // region State Variables
    String currentPdfName, copiedResumeName;
    /**
     * renameFlag is set when a copy name is confirmed and cleared once the list jumps to the new
     * last item; inBackground is set in onStop and read in onActivityResult.
     */
    boolean renameFlag, inBackground;
    /**
     * Cleared in onPause.
     */
    boolean visible = true;
    /**
     * Counter read and reset by checkAdGate.
     */
    int clickCount = 0;
    ArrayList<String> pendingNames = new ArrayList<>();
    /**
     * currentStyle is the style index from 0 to 6 set in showStyle and read by the export thread;
     * selectedResumePk is set from the tapped item in onItemClick.
     */
    int currentStyle, selectedResumePk;
    /**
     * Time of the back press that showed the exit toast, for the two-second double-press check.
     */
    long lastBackPressTime;
    /**
     * fontSize and lineSpace come from prefs just before each export; currentResumeIndex follows
     * the most visible page; updateIndex is the position reached in the rebuild pass and must be 0
     * when a pass starts.
     */
    int fontSize, lineSpace, currentResumeIndex, updateIndex;
    //endregion

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Order matters: onReady needs the tips and preview layouts and the recycler, initDialogs
     * needs tipsText, and initScrollListeners needs pdfLayout and the recycler, so every
     * findViewById runs before those calls.
     */
    @Override
    protected void initViews() {
        super.initViews();

        // Initialize style-related views first
        initStyleViews();

        // Initialize main UI components
        adContainer = findViewById(R.id.ad_flayout);
        tipsLayout = findViewById(R.id.tips_llayout);
        previewLayout = findViewById(R.id.preview_llayout);
        titleText = findViewById(R.id.title_tv);
        // TextView only scrolls marquee text while it is selected, so long resume names can scroll
        // in the title.
        titleText.setSelected(true);

        tipsText = findViewById(R.id.tips_tv);
        addFileButton = findViewById(R.id.addfile_iv);
        settingButton = findViewById(R.id.setting_iv);
        copyFileButton = findViewById(R.id.copyfile_iv);
        emailButton = findViewById(R.id.email_iv);
        editButton = findViewById(R.id.editfile_tv);

        rootLayout = findViewById(R.id.root_llayout);
        pdfLayout = findViewById(R.id.pdf_llayout);
        pdfRecyclerView = findViewById(R.id.mainpdf_rv);

        // Set click listeners
        settingButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        addFileButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        copyFileButton.setOnClickListener(this);

        // Buttons of the name input dialog from BaseActivity
        dialogCancelView.setOnClickListener(this);
        dialogConfirmView.setOnClickListener(this);

        // Initialize resumes
        if (dbHelper.queryResumes().size() > 0) {
            tipsLayout.setVisibility(View.GONE);
            previewLayout.setVisibility(View.VISIBLE);
        } else {
            tipsLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
        }

        // Builds the error and rate dialogs before anything can show them.
        initDialogs();
        onReady();
        // The scroll listener is attached right away, while the adapter itself is only set once
        // onReady's worker thread posts back.
        initScrollListeners();
        initCustomDialog();

        // onReady assigns resumes on the calling thread before starting its worker, so the first
        // name can be shown before any page is rendered.
        if (resumes != null && resumes.size() > 0) {
            titleText.setText(resumes.get(0).getZRESUMENAME());
        }

        // Set ad close listener
        adHelper.dismissListener = new ActionCallback() {
            @Override
            public void onAction() {
                LogUtils.log(className, "AdUtils隐藏");
                if (restoreDialog.isShowing()) {
                    restoreDialog.dismiss();
                }
                KeyboardUtils.hideKeyboard(dialogInput, MainActivity.this);
            }
        };

        // After an interstitial closes, the upgrade prompt appears; its right button is rebound in
        // initCustomDialog to start a reward ad.
        AdManager.setCloseListener(new AdManager.InterstitialCloseListener() {
            @Override
            public void onDismissed() {
                showCustomDialog(
                        getString(R.string.Timetoupgrade),
                        getString(R.string.Removeadsandunlockprofeatures),
                        getString(R.string.Later),
                        getString(R.string.OK)
                );
            }
        });

        // Same cleanup as above for the app-open ad.
        AppOpenManager.adDismissListener = new ActionCallback() {
            @Override
            public void onAction() {
                LogUtils.log(className, "AdUtils隐藏");
                if (restoreDialog.isShowing()) {
                    restoreDialog.dismiss();
                }
                KeyboardUtils.hideKeyboard(dialogInput, MainActivity.this);
            }
        };
    }

    /**
     * Runs super first and then replaces the button listeners it set, so the right button shows a
     * reward ad and the left one only closes.
     */
    @Override
    public void initCustomDialog() {
        super.initCustomDialog();

        // Override default click behavior for reward ad
        customDialog.getRightView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                // The "Reward_Time" key is passed to showRewardAd, which the EMAILNUM_KEY path
                // also calls with its own key.
                showRewardAd("Reward_Time", true);
            }
        });

        // Override default click behavior for cancel
        customDialog.getLeftView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
    }

    /**
     * The order of the adds fixes which layout each style index in showStyle and the export switch
     * refers to.
     */
    private void initStyleViews() {
        style1Layout = findViewById(R.id.style1_llayout);
        style2Layout = findViewById(R.id.style2_llayout);
        style3Layout = findViewById(R.id.style3_llayout);
        style4Layout = findViewById(R.id.style4_llayout);
        style5Layout = findViewById(R.id.style5_llayout);
        style6Layout = findViewById(R.id.style6_llayout);
        style7Layout = findViewById(R.id.style7_llayout);

        styleLayouts = new ArrayList<>();
        styleLayouts.add(style1Layout);
        styleLayouts.add(style2Layout);
        styleLayouts.add(style3Layout);
        styleLayouts.add(style4Layout);
        styleLayouts.add(style5Layout);
        styleLayouts.add(style6Layout);
        styleLayouts.add(style7Layout);

        style1NameText = findViewById(R.id.style1name_tv);
        style2NameText = findViewById(R.id.style2name_tv);
        style3NameText = findViewById(R.id.style3name_tv);
        style4NameText = findViewById(R.id.style4name_tv);
        style5NameText = findViewById(R.id.style5name_tv);
        style6NameText = findViewById(R.id.style6name_tv);
        style7NameText = findViewById(R.id.style7name_tv);

        style1BasicText = findViewById(R.id.style1basic_tv);
        style2BasicText = findViewById(R.id.style2basic_tv);
        style3BasicText = findViewById(R.id.style3basic_tv);
        style4BasicText = findViewById(R.id.style4basic_tv);
        style5BasicText = findViewById(R.id.style5basic_tv);
        style6BasicText = findViewById(R.id.style6basic_tv);

        style7MapText = findViewById(R.id.style7map_tv);
        style7PhoneText = findViewById(R.id.style7iphone_tv);
        style7FaxText = findViewById(R.id.style7fax_tv);
        style7EmailText = findViewById(R.id.style7email_tv);

        style5Photo = findViewById(R.id.style5basic_iv);
        style7Photo = findViewById(R.id.style7basic_iv);
    }

    private void initScrollListeners() {
        // Fires after pdfLayout is laid out with the style just bound in showStyle, then exports
        // on a worker thread. Style index to template: 0 and 4 use One, 1 and 5 use Two, 2 uses
        // Three, 3 uses Four, 6 uses Five. The listener removes itself on its first pass, so each
        // showStyle starts one export. Font size defaults to 12 and line spacing to 0.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pdfLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Read on the UI thread just before the worker starts, so the export uses the
                // values saved at layout time; with nothing saved, size 12 and spacing 0 are used.
                fontSize = prefs.getInt("FONTSIZE", 12);
                lineSpace = prefs.getInt("LINESPACE", 0);

                // The worker reads currentStyle, entries, modules and currentPdfName as showStyle
                // left them; onFinished, implemented below, removes the listener and moves the
                // rebuild pass on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentStyle == 0) {
                            ResumeExporter.exportTemplateOne(pdfLayout, getBaseContext(), entries, modules, fontSize, lineSpace, currentPdfName);
                        } else if (currentStyle == 1) {
                            ResumeExporter.exportTemplateTwo(pdfLayout, getBaseContext(), entries, modules, fontSize, lineSpace, currentPdfName);
                        } else if (currentStyle == 2) {
                            ResumeExporter.exportTemplateThree(pdfLayout, getBaseContext(), entries, modules, fontSize, lineSpace, currentPdfName);
                        } else if (currentStyle == 3) {
                            ResumeExporter.exportTemplateFour(pdfLayout, getBaseContext(), entries, modules, fontSize, lineSpace, currentPdfName);
                        } else if (currentStyle == 4) {
                            ResumeExporter.exportTemplateOne(pdfLayout, getBaseContext(), entries, modules, fontSize, lineSpace, currentPdfName);
                        } else if (currentStyle == 5) {
                            ResumeExporter.exportTemplateTwo(pdfLayout, getBaseContext(), entries, modules, fontSize, lineSpace, currentPdfName);
                        } else if (currentStyle == 6) {
                            ResumeExporter.exportTemplateFive(pdfLayout, getBaseContext(), entries, modules, fontSize, lineSpace, currentPdfName);
                        }
                    }
                }).start();
            }
        };
        // Keeps the title and currentResumeIndex on the page that covers most of the screen, and
        // snaps that page into place once scrolling stops.
        pdfRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (resumes != null && resumes.size() > 0) {
                    // The most visible position is used straight as an index into resumes, which
                    // matches pageBitmaps order.
                    titleText.setText(resumes.get(findMostVisiblePosition(recyclerView, RecyclerView.HORIZONTAL)).getZRESUMENAME());
                    currentResumeIndex = findMostVisiblePosition(recyclerView, RecyclerView.HORIZONTAL);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Fires only in the idle state so a scroll still in motion is not
                        // interrupted.
                        pdfRecyclerView.smoothScrollToPosition(currentResumeIndex);
                    }
                }
            }
        });
    }

    /**
     * Reloads the whole preview: a new bitmap list, a fresh query, one render per resume on a
     * worker thread, then a new adapter on the UI thread.
     */
    @Override
    public void onReady() {
        pageBitmaps = new ArrayList<>();

        resumes = dbHelper.queryResumes();
        if (resumes.size() > 0) {
            if (previewLayout.getVisibility() == View.GONE) {
                tipsLayout.setVisibility(View.GONE);
                previewLayout.setVisibility(View.VISIBLE);
            }
            // Rendering happens off the UI thread; pageBitmaps is filled here and only read by the
            // adapter after runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < resumes.size(); i++) {
                            // What the previous pass opened is closed before being replaced.
                            if (pdfPage != null) { pdfPage.close(); pdfPage = null; }
                            if (pdfRenderer != null) { pdfRenderer.close(); pdfRenderer = null; }
                            if (pdfFileDescriptor != null) pdfFileDescriptor.close();
                            if (pdfInputStream != null) pdfInputStream.close();
                            // Each PDF sits in the app's databases directory under its ZPDFNAME
                            // plus ".pdf", the same name that onResume and onFinished pass to the
                            // export as currentPdfName.
                            pdfInputStream = new FileInputStream("/data/data/" + "com.velrevio.quickresume" + "/databases" + File.separator + resumes.get(i).getZPDFNAME() + ".pdf");
                            pdfFd = pdfInputStream.getFD();
                            // PdfRenderer needs a ParcelFileDescriptor; dup makes a separate
                            // descriptor, so both it and the stream stay open and are closed
                            // separately on the next pass.
                            pdfFileDescriptor = ParcelFileDescriptor.dup(pdfFd);
                            pdfRenderer = new PdfRenderer(pdfFileDescriptor);
                            pdfPage = pdfRenderer.openPage(0);
                            // Twice the page size on each side: a 595 by 842 point page gives a
                            // 1190 by 1684 bitmap, about 2.0 million pixels at 4 bytes each,
                            // roughly 8 MB per resume.
                            pageBitmap = Bitmap.createBitmap(pdfPage.getWidth() * 2, pdfPage.getHeight() * 2, Bitmap.Config.ARGB_8888);
                            // With no clip and no transform, the whole page is scaled to fill the
                            // bitmap.
                            pdfPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            pageBitmaps.add(pageBitmap);
                        }
                        // Reached only after every file rendered; an exception in any file skips
                        // this block, so the adapter and title keep their earlier state.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pdfAdapter = new PdfPreviewAdapter(MainActivity.this, pageBitmaps, resumes);
                                pdfLayoutManager = new LinearLayoutManager(MainActivity.this);
                                pdfLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                                pdfRecyclerView.setLayoutManager(pdfLayoutManager);
                                pdfRecyclerView.setAdapter(pdfAdapter);
                                pdfAdapter.setOnItemClickListener(MainActivity.this);
                                // A new copy is placed last, so the list jumps to the last
                                // position and shows the name that was typed.
                                if (renameFlag) {
                                    pdfRecyclerView.scrollToPosition(pageBitmaps.size() - 1);
                                    titleText.setText(copiedResumeName);
                                    renameFlag = false;
                                } else {
                                    // Keeps the index in range when resumes were removed; with
                                    // index 3 and two resumes it falls back to 0.
                                    if (currentResumeIndex >= resumes.size()) currentResumeIndex = 0;
                                    titleText.setText(resumes.get(currentResumeIndex).getZRESUMENAME());
                                    pdfRecyclerView.scrollToPosition(currentResumeIndex);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // No resumes: the tips view replaces the preview and the title shows the generic
            // heading.
            titleText.setText(getString(R.string.Resumes));
            tipsLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Adds one resume's first page to the current list without rebuilding it: the fresh query is
     * searched for the matching Z_PK, and only that file is rendered and appended.
     */
    @Override
    public void onRestored(final Long pk) {
        super.onRestored(pk);
        resumes = dbHelper.queryResumes();
        for (ZTBRESUME resume : resumes) {
            if (resume.getZ_PK() == pk) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // What an earlier load opened is closed before being replaced.
                            if (pdfPage != null) { pdfPage.close(); pdfPage = null; }
                            if (pdfRenderer != null) { pdfRenderer.close(); pdfRenderer = null; }
                            if (pdfFileDescriptor != null) pdfFileDescriptor.close();
                            if (pdfInputStream != null) pdfInputStream.close();
                            pdfInputStream = new FileInputStream("/data/data/" + "com.velrevio.quickresume" + "/databases" + File.separator + resume.getZPDFNAME() + ".pdf");
                            pdfFd = pdfInputStream.getFD();
                            pdfFileDescriptor = ParcelFileDescriptor.dup(pdfFd);
                            pdfRenderer = new PdfRenderer(pdfFileDescriptor);
                            pdfPage = pdfRenderer.openPage(0);
                            pageBitmap = Bitmap.createBitmap(pdfPage.getWidth() * 2, pdfPage.getHeight() * 2, Bitmap.Config.ARGB_8888);
                            pdfPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            // Appended at the end, which matches a copy being placed after the
                            // last resume.
                            pageBitmaps.add(pageBitmap);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reuses the adapter built in onReady, so onReady must have
                                    // run at least once before a copy is restored.
                                    pdfAdapter.notifyDataSetChanged();
                                    if (renameFlag) {
                                        pdfRecyclerView.scrollToPosition(pageBitmaps.size() - 1);
                                        titleText.setText(copiedResumeName);
                                        renameFlag = false;
                                    }
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Rate prompt check: while isRate is false, the dialog appears once openNum is at least 9 and
     * at least 5 days have passed since openTime.
     */
    @Override
    protected void initFormatters() {
        super.initFormatters();
        boolean isRate = prefs.getBoolean("isRate", false);
        LogUtils.log(getClass().getName(), "评价" + isRate);
        if (!isRate) {
            int openNum = prefs.getInt("openNum", 0);
            // With no stored openTime the default is now, so the elapsed time is 0 and the prompt
            // stays hidden.
            long openTime = prefs.getLong("openTime", System.currentTimeMillis());
            // 5 * 24 * 60 * 60 * 1000 is 432,000,000 ms, which still fits in an int; with openNum
            // 9 and openTime six days back the dialog shows.
            if (openNum >= 9 && (System.currentTimeMillis() - openTime) >= 5 * 24 * 60 * 60 * 1000) {
                rateDialog.show();
            }
        }
        // Registers this activity for language changes made in LanguageActivity.
        LanguageActivity.addLanguageListener(this);
    }

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    /**
     * Builds both dialogs and hooks their buttons to this activity; onDismiss runs it again after
     * a language change.
     */
    protected void initDialogs() {
        tipsText.setText(getString(R.string.Noresumeaddonewiththebutton));

        errorDialogView = getLayoutInflater().inflate(R.layout.errordialoglayout, null);
        errorTitleText = errorDialogView.findViewById(R.id.dialogtitle_tv);
        errorMessageText = errorDialogView.findViewById(R.id.dialogessage_tv);
        errorOkText = errorDialogView.findViewById(R.id.dialogok_tv);
        // Default copy-error texts; showErrorDialog overwrites them before each display.
        errorMessageText.setText(getString(R.string.Thereisnoresume));
        errorTitleText.setText(getString(R.string.Nametheresumecopy));

        errorAlertDialog = new AlertDialog.Builder(this, R.style.dialogNoBg)
                .setView(errorDialogView)
                .setCancelable(false)
                .create();

        // Non-cancelable, so the dialog closes only through one of its three cards.
        rateDialogView = getLayoutInflater().inflate(R.layout.ratedialoglayout, null, false);
        rateDialog = new AlertDialog.Builder(this, R.style.dialogNoBg)
                .setView(rateDialogView)
                .setCancelable(false)
                .create();

        rateCard = rateDialogView.findViewById(R.id.rate_cv);
        nextRateCard = rateDialogView.findViewById(R.id.nextrate_cv);
        noRateCard = rateDialogView.findViewById(R.id.norate_cv);

        rateCard.setOnClickListener(this);
        nextRateCard.setOnClickListener(this);
        noRateCard.setOnClickListener(this);

        // Default OK handler; showErrorDialog replaces it per use.
        errorOkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorAlertDialog.dismiss();
            }
        });
    }

    /**
     * Only sets the title, message and OK handler. Callers then call SystemUtils.setDialogSize on
     * errorAlertDialog.
     */
    private void showErrorDialog(String title, String message, View.OnClickListener clickListener) {
        errorTitleText.setText(title);
        errorMessageText.setText(message);
        errorOkText.setOnClickListener(clickListener);
    }

    /**
     * One handler for the toolbar buttons, the rate cards, the copy-name dialog buttons and the
     * reward prompt views, told apart by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addfile_iv:
                // checkAdGate returns true when an interstitial was shown on this click; the
                // action is then skipped and needs another tap.
                if (!checkAdGate()) {
                    openActivity(AddResumeActivity.class, null);
                    overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first);
                }
                break;

            case R.id.setting_iv:
                if (!checkAdGate()) {
                    openActivity(SettingActivity.class, null);
                    overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first);
                }
                break;

            case R.id.copyfile_iv:
                if (!checkAdGate()) {
                    if (resumes != null && resumes.size() > 0) {
                        // Suggested name is the current resume's name, " - ", and the localized
                        // word for copy; the cursor goes to its end.
                        copiedResumeName = resumes.get(currentResumeIndex).getZRESUMENAME() + " - " + getString(R.string.copy);
                        dialogInput.setText(copiedResumeName);
                        dialogInput.setSelection(dialogInput.getText().length());
                        // The keyboard is asked for 200 ms later, once the dialog has had time to
                        // appear.
                        SystemUtils.setDialogSize(restoreDialog, MainActivity.this, 0.7, 0.2, Gravity.CENTER);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SystemUtils.focusAndShowKeyboard(MainActivity.this, dialogInput);
                            }
                        }, 200);
                    } else {
                        // No resumes to copy: the error dialog explains instead of opening the
                        // name dialog.
                        showErrorDialog(getString(R.string.Nametheresumecopy), getString(R.string.Thereisnoresume), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorAlertDialog.dismiss();
                            }
                        });
                        SystemUtils.setDialogSize(errorAlertDialog, MainActivity.this, 0.8, 0.5, Gravity.CENTER);
                    }
                }
                break;

            case R.id.email_iv:
                if (!checkAdGate()) {
                    // When the export flag is set, the PDF is exported with no count; otherwise
                    // the EMAILNUM_KEY budget applies.
                    if (Constants.getADFlag("com.velrevio.quickresume.export", this)) {
                        // Uses the most visible page at tap time rather than currentResumeIndex.
                        if (resumes != null && resumes.size() > 0) exportResumePdf(resumes.get(findMostVisiblePosition(pdfRecyclerView, RecyclerView.HORIZONTAL)));
                    } else {
                        if (resumes != null && resumes.size() > 0) {
                            // The budget starts at 10 and is lowered in onActivityResult; at 0 or
                            // below a reward ad is offered instead of exporting.
                            if (prefs.getInt("EMAILNUM_KEY", 10) <= 0) {
                                showRewardAd("EMAILNUM_KEY", true);
                            } else {
                                exportResumePdf(resumes.get(findMostVisiblePosition(pdfRecyclerView, RecyclerView.HORIZONTAL)));
                            }
                        }
                    }
                }
                break;

            case R.id.editfile_tv:
                if (!checkAdGate()) {
                    // Guards only the empty case; the edit screen is opened with no bundle.
                    if (resumes.size() > 0) {
                        openActivity(EditResumeActivity.class, null);
                        overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first);
                    }
                }
                break;

            case R.id.rate_cv:
                // Rating records isRate, resets the open count and start time, and stores the
                // current version code, so the prompt stays off afterwards.
                AppStoreHelper.openAppStore(this, getPackageName());
                spUtils.put("isRate", true);
                prefsEditor.putInt("openNum", 0);
                prefsEditor.putLong("openTime", System.currentTimeMillis());
                prefsEditor.putInt("appVersion", SystemUtils.getVersionCode(getApplicationContext()));
                prefsEditor.commit();
                rateDialog.dismiss();
                break;

            case R.id.nextrate_cv:
                // Later only closes the dialog; the counters are unchanged, so the prompt can show
                // again on a later start.
                rateDialog.dismiss();
                break;

            case R.id.norate_cv:
                // Declining also sets isRate and resets the counters, without opening the store.
                spUtils.put("isRate", true);
                prefsEditor.putInt("openNum", 0);
                prefsEditor.putLong("openTime", System.currentTimeMillis());
                prefsEditor.commit();
                rateDialog.dismiss();
                break;

            case R.id.dialogCancel_tv:
                restoreDialog.dismiss();
                break;

            case R.id.dialogConfirm_tv:
                // A non-empty name renames the current resume object in memory and hands it to
                // restoreResume with the display order of the last resume; onRestored then appends
                // its page.
                String newName = dialogInput.getText().toString();
                if (!newName.isEmpty()) {
                    renameFlag = true;
                    copiedResumeName = newName;
                    ZTBRESUME resume = resumes.get(currentResumeIndex);
                    resume.setZRESUMENAME(newName);
                    restoreResume(resume, resumes.get(resumes.size() - 1).getZDISPLAYORDER());
                } else {
                    // An empty name closes the name dialog and shows an error whose OK reopens the
                    // dialog with a blank field and the keyboard.
                    restoreDialog.dismiss();
                    showErrorDialog(getString(R.string.Note), getString(R.string.Resumenamecannotbeempty), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorAlertDialog.dismiss();
                            SystemUtils.setDialogSize(restoreDialog, MainActivity.this, 0.7, 0.2, Gravity.CENTER);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SystemUtils.focusAndShowKeyboard(MainActivity.this, dialogInput);
                                }
                            }, 200);
                            dialogInput.setText("");
                        }
                    });
                    SystemUtils.setDialogSize(errorAlertDialog, MainActivity.this, 0.8, 0.5, Gravity.CENTER);
                }
                break;

            case R.id.watchvideo_llayout:
                // The reward prompt closes before the reward ad is shown or loaded.
                confirmDialog.dismiss();
                RewardAdManager.showOrLoadReward();
                break;

            case R.id.closedialog_iv:
                confirmDialog.dismiss();
                break;
        }
    }

    /**
     * Reward ads are released before super, and the PDF handles after it, before the process ends.
     */
    @Override
    protected void onDestroy() {
        RewardAdManager.destroyReward(this);
        super.onDestroy();
        releaseResources();
        System.exit(0);
    }

    /**
     * Closes the page before its renderer and the renderer before the descriptors, as PdfRenderer
     * requires pages to be closed before the renderer; only the last loaded file's handles are
     * still open here.
     */
    private void releaseResources() {
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }

        if (pdfPage != null) {
            pdfPage.close();
        }

        if (pdfRenderer != null) {
            pdfRenderer.close();
        }

        if (pdfFileDescriptor != null) {
            try {
                pdfFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (pdfInputStream != null) {
            try {
                pdfInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers this activity for export and reward callbacks, refreshes the data and banner, then
     * either starts the rebuild pass or reloads the preview if the refresh flag is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ResumeExporter.setCallback(this);
        RewardAdManager.setRewardCallback(this);
        resumes = dbHelper.queryResumes();
        if (adHelper != null) {
            adHelper.showBanner((getApplicationContext()), null, adContainer, this);
        }
        // Rebuild pass: starts at resume 0 with a progress dialog; onFinished carries it through
        // the rest of the list.
        if (Constants.textChange) {
            if (resumes.size() > 0) {
                currentPdfName = resumes.get(0).getZPDFNAME() + ".pdf";
                showStyle(resumes.get(0).getZPDFSTYLE(), resumes.get(0).getZ_PK());
                progressDialog.show();
            }
        } else if (Constants.getRefreshFlag()) {
            // The refresh flag is cleared after one reload so it does not repeat on every resume.
            onReady();
            Constants.setRefreshFlag(false);
        }
        // Closed after all queries in this method, including those in showStyle and onReady's
        // synchronous part.
        dbHelper.closeDatabase();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // inBackground is true when another app is on top at stop time, as with a share target;
        // onActivityResult counts a share only in that case.
        if (SystemUtils.getTopPackageName(this).equals(getPackageName())) {
            inBackground = false;
        } else {
            inBackground = true;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position maps straight into resumes because the adapter was built from the same list
        // order.
        selectedResumePk = resumes.get(position).getZ_PK();

        Bundle bundle = new Bundle();
        // The preview screen receives "from" 1, the resume's Z_PK and its name.
        bundle.putInt("from", 1);
        bundle.putInt("ZPK", resumes.get(position).getZ_PK());
        bundle.putString("resumeName", resumes.get(position).getZRESUMENAME());

        openActivity(PdfPreviewAcivity.class, bundle);
        overridePendingTransition(R.anim.rightin, R.anim.default_anim_first);

    }

    /**
     * A share that left the app counts against the free export budget: EMAILNUM_KEY drops by one
     * per share, and once it is 5 or less a loaded reward ad is shown with reward type 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.log(className, requestCode + "|||" + inBackground);
        if (requestCode == AppStoreHelper.SHARE_REQUEST_CODE) {
            if (inBackground) {
                // Setting this flag makes checkAdGate stop showing interstitials.
                if (!Constants.InterstitialAdFlag) Constants.InterstitialAdFlag = true;

                if (!Constants.getADFlag("com.velrevio.quickresume.export", this)) {
                    prefsEditor.putInt("EMAILNUM_KEY", prefs.getInt("EMAILNUM_KEY", 10) - 1);
                    prefsEditor.commit();

                    // Trace: the budget starts at 10 and the fifth counted share brings it to 5,
                    // the first value that shows the ad.
                    if (prefs.getInt("EMAILNUM_KEY", 10) <= 5) {
                        if (videoAdUtil.isRewardedAdLoaded()) {
                            setRewardType(1);
                            videoAdUtil.showRewardedAd();
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds one resume into the layout for its style and then waits for a layout pass to export
     * it: modules and entries are loaded, the matching layout is the only one left visible, its
     * fields are filled, and the global layout listener is added last.
     */
    public void showStyle(int pdfStyle, int pdfResumePk) {
        int language = prefs.getInt("Language", 0);

        currentStyle = pdfStyle;

        modules = dbHelper.queryModules(pdfResumePk);
        entries = new ArrayList<>();

        for (int i = 0; i < modules.size(); i++) {
            // Modules with display order 0 and hidden modules are left out, so their parents never
            // reach entries or the export.
            if (modules.get(i).getZDISPLAYORDER() != 0 && modules.get(i).getZHIDDEN() != 1) {
                entries.addAll(dbHelper.queryParents(modules.get(i).getZ_PK()));
            }
        }

        boolean hideName = false;
        for (int i = 0; i < modules.size(); i++) {
            // If any module with display order 1000 has an enabled entry, hideName becomes true.
            // Styles 0, 1, 4 and 5 then hide their name view, and show it again otherwise, so a
            // resume exported before does not hide this one's name.
            if (modules.get(i).getZDISPLAYORDER() == 1000) {
                for (int j = 0; j < entries.size(); j++) {
                    if (entries.get(j).getZREL_ALLMODULE() == modules.get(i).getZ_PK() && entries.get(j).getZENABLE() == 1) {
                        hideName = true;
                        break;
                    }
                }
            }
        }

        // Each branch shows only its own layout and binds the first entry with Z_ENT 4; language
        // values 4 and 7 put the last name first, all others the first name first.
        if (currentStyle == 0) {
            for (int i = 0; i < styleLayouts.size(); i++) {
                if (i == currentStyle) {
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            if (entries.size() > 0) {
                for (int j = 0; j < entries.size(); j++) {
                    if (entries.get(j).getZ_ENT() == 4) {
                        // The name is written only when at least one part is non-empty; with both
                        // empty the view keeps what it showed before.
                        if (!TextUtils.isEmpty(entries.get(j).getZLASTNAME()) || !TextUtils.isEmpty(entries.get(j).getZFIRSTNAME())) {
                            if (language == 4 || language == 7) {
                                style1NameText.setText(entries.get(j).getZLASTNAME() + " " + entries.get(j).getZFIRSTNAME());
                            } else {
                                style1NameText.setText(entries.get(j).getZFIRSTNAME() + " " + entries.get(j).getZLASTNAME());
                            }
                        }
                        bindAddress(entries.get(j), style1BasicText);
                        break;
                    }
                }
                style1NameText.setVisibility(hideName ? View.GONE : View.VISIBLE);
            } else {
                // No entries at all: the name view is cleared.
                style1NameText.setText("");
            }
        } else if (currentStyle == 1) {
            for (int i = 0; i < styleLayouts.size(); i++) {
                if (i == currentStyle) {
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            if (entries.size() > 0) {
                for (int j = 0; j < entries.size(); j++) {
                    if (entries.get(j).getZ_ENT() == 4) {
                        if (!TextUtils.isEmpty(entries.get(j).getZLASTNAME()) || !TextUtils.isEmpty(entries.get(j).getZFIRSTNAME())) {
                            if (language == 4 || language == 7) {
                                style2NameText.setText(entries.get(j).getZLASTNAME() + " " + entries.get(j).getZFIRSTNAME());
                            } else {
                                style2NameText.setText(entries.get(j).getZFIRSTNAME() + " " + entries.get(j).getZLASTNAME());
                            }
                        }
                        bindAddress(entries.get(j), style2BasicText);
                        break;
                    }
                }
                style2NameText.setVisibility(hideName ? View.GONE : View.VISIBLE);
            } else {
                style2NameText.setText("");
            }
        } else if (currentStyle == 2) {
            for (int i = 0; i < styleLayouts.size(); i++) {
                if (i == currentStyle) {
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            if (entries.size() > 0) {
                for (int j = 0; j < entries.size(); j++) {
                    if (entries.get(j).getZ_ENT() == 4) {
                        if (!TextUtils.isEmpty(entries.get(j).getZLASTNAME()) || !TextUtils.isEmpty(entries.get(j).getZFIRSTNAME())) {

                            if (language == 4 || language == 7) {
                                style3NameText.setText(entries.get(j).getZLASTNAME() + " " + entries.get(j).getZFIRSTNAME());
                            } else {
                                style3NameText.setText(entries.get(j).getZFIRSTNAME() + " " + entries.get(j).getZLASTNAME());
                            }
                        }
                        bindAddress(entries.get(j), style3BasicText);
                        break;
                    }
                }
            } else {
                style3NameText.setText("");
            }
        } else if (currentStyle == 3) {
            for (int i = 0; i < styleLayouts.size(); i++) {
                if (i == currentStyle) {
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            if (entries.size() > 0) {
                for (int j = 0; j < entries.size(); j++) {
                    if (entries.get(j).getZ_ENT() == 4) {
                        if (!TextUtils.isEmpty(entries.get(j).getZLASTNAME()) || !TextUtils.isEmpty(entries.get(j).getZFIRSTNAME())) {
                            if (language == 4 || language == 7) {
                                style4NameText.setText(entries.get(j).getZLASTNAME() + " " + entries.get(j).getZFIRSTNAME());
                            } else {
                                style4NameText.setText(entries.get(j).getZFIRSTNAME() + " " + entries.get(j).getZLASTNAME());
                            }
                        }
                        bindAddress(entries.get(j), style4BasicText);
                        break;
                    }
                }
            } else {
                style4NameText.setText("");
            }
        } else if (currentStyle == 4) {
            for (int i = 0; i < styleLayouts.size(); i++) {
                if (i == currentStyle) {
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            if (entries.size() > 0) {
                for (int j = 0; j < entries.size(); j++) {
                    if (entries.get(j).getZ_ENT() == 4) {
                        if (!TextUtils.isEmpty(entries.get(j).getZLASTNAME()) || !TextUtils.isEmpty(entries.get(j).getZFIRSTNAME())) {
                            if (language == 4 || language == 7) {
                                style5NameText.setText(entries.get(j).getZLASTNAME() + " " + entries.get(j).getZFIRSTNAME());
                            } else {
                                style5NameText.setText(entries.get(j).getZFIRSTNAME() + " " + entries.get(j).getZLASTNAME());
                            }
                        }
                        bindAddress(entries.get(j), style5BasicText);
                        // Index 4 also loads the entry's photo when ZPHOTO is not null.
                        if (entries.get(j).getZPHOTO() != null) {
                            style5Photo.setImageBitmap(ImageUtils.getInstance().loadScaledBitmap(this, entries.get(j).getZPHOTO() + ".jpg"));
                        }
                        break;
                    }
                }
                style5NameText.setVisibility(hideName ? View.GONE : View.VISIBLE);
            } else {
                style5NameText.setText("");
            }
        } else if (currentStyle == 5) {
            for (int i = 0; i < styleLayouts.size(); i++) {
                if (i == currentStyle) {
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            if (entries.size() > 0) {
                for (int j = 0; j < entries.size(); j++) {
                    if (entries.get(j).getZ_ENT() == 4) {
                        if (!TextUtils.isEmpty(entries.get(j).getZLASTNAME()) || !TextUtils.isEmpty(entries.get(j).getZFIRSTNAME())) {
                            if (language == 4 || language == 7) {
                                style6NameText.setText(entries.get(j).getZLASTNAME() + " " + entries.get(j).getZFIRSTNAME());
                            } else {
                                style6NameText.setText(entries.get(j).getZFIRSTNAME() + " " + entries.get(j).getZLASTNAME());
                            }
                        }
                        bindAddress(entries.get(j), style6BasicText);
                        break;
                    }
                }
                style6NameText.setVisibility(hideName ? View.GONE : View.VISIBLE);
            } else {
                style6NameText.setText("");
            }
        } else if (currentStyle == 6) {
            for (int i = 0; i < styleLayouts.size(); i++) {
                if (i == currentStyle) {
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            if (entries.size() > 0) {
                for (int j = 0; j < entries.size(); j++) {
                    if (entries.get(j).getZ_ENT() == 4) {
                        if (!TextUtils.isEmpty(entries.get(j).getZLASTNAME()) || !TextUtils.isEmpty(entries.get(j).getZFIRSTNAME())) {
                            //名字
                            if (language == 4 || language == 7) {
                                style7NameText.setText(entries.get(j).getZLASTNAME() + " " + entries.get(j).getZFIRSTNAME());
                            } else {
                                style7NameText.setText(entries.get(j).getZFIRSTNAME() + " " + entries.get(j).getZLASTNAME());
                            }
                        }
                        // Address and apartment are joined with no separator; when both are empty
                        // the map text keeps its earlier value.
                        if (!TextUtils.isEmpty(entries.get(j).getZADDRESS()) && !TextUtils.isEmpty(entries.get(j).getZAPT())) {//地址
                            style7MapText.setText(entries.get(j).getZADDRESS() + entries.get(j).getZAPT());
                        } else if (!TextUtils.isEmpty(entries.get(j).getZADDRESS()) && TextUtils.isEmpty(entries.get(j).getZAPT())) {
                            style7MapText.setText(entries.get(j).getZADDRESS());
                        } else if (TextUtils.isEmpty(entries.get(j).getZADDRESS()) && !TextUtils.isEmpty(entries.get(j).getZAPT())) {
                            style7MapText.setText(entries.get(j).getZAPT());
                        }
                        if (!TextUtils.isEmpty(entries.get(j).getZFAX())) {//fax
                            style7FaxText.setText(entries.get(j).getZFAX());
                        }
                        if (!TextUtils.isEmpty(entries.get(j).getZPHOTONO())) {//电话
                            style7PhoneText.setText(entries.get(j).getZPHOTONO());
                        }
                        if (!TextUtils.isEmpty(entries.get(j).getZEMAIL())) {//邮箱
                            style7EmailText.setText(entries.get(j).getZEMAIL());
                        }
                        if (!TextUtils.isEmpty(entries.get(j).getZPHOTO())) {//头像
                            style7Photo.setImageBitmap(ImageUtils.getInstance().loadScaledBitmap(this, entries.get(j).getZPHOTO() + ".jpg"));
                        }
                        break;
                    }
                }
            } else {
                style7NameText.setText("");
            }
        }

        // Flipping style1NameText to the other state and back ends on the same state but requests
        // a new layout, so the listener added next gets an onGlobalLayout call even when the bound
        // text did not change the size of anything.
        if (style1NameText.getVisibility() == View.GONE) {
            style1NameText.setVisibility(View.VISIBLE);
            style1NameText.setVisibility(View.GONE);
        } else if (style1NameText.getVisibility() == View.VISIBLE) {
            style1NameText.setVisibility(View.GONE);
            style1NameText.setVisibility(View.VISIBLE);
        }

        // Added after all binding so the export sees the finished views.
        pdfLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Called from the export's worker thread, so all work is posted to the UI thread.
     */
    @Override
    public void onFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pdfLayout.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);

                // Only acts during a rebuild pass. With three resumes: 0 is shown from onResume,
                // then 1 and 2 follow here, and at 3 the pass ends, the flag and index reset, the
                // list reloads and the progress dialog closes.
                if (Constants.textChange) {
                    updateIndex++;
                    if (updateIndex == resumes.size()) {
                        Constants.textChange = false;
                        updateIndex = 0;
                        onReady();
                        progressDialog.dismiss();
                    } else if (updateIndex < resumes.size()) {
                        currentPdfName = resumes.get(updateIndex).getZPDFNAME() + ".pdf";
                        showStyle(resumes.get(updateIndex).getZPDFSTYLE(), resumes.get(updateIndex).getZ_PK());
                    }
                }
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    /**
     * Rebuilds the dialogs and the copy dialog, reattaches the copy dialog buttons to this
     * activity, resets the edit label text and reloads the list.
     */
    @Override
    public void onDismiss() {
        initDialogs();
        initCopyDialog();
        dialogCancelView.setOnClickListener(this);
        dialogConfirmView.setOnClickListener(this);
        editButton.setText(getString(R.string.Edit));
        onReady();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press shows the exit toast; a second within 2000 ms finishes the
            // activity.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                showToast(getString(R.string.Exit));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // super is not called for back, so the toast is all the first press does.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Counts clicks and shows an interstitial on every third one; true when the ad is shown
    private boolean checkAdGate() {
        // Trace with the flag off: clicks one and two return false; click three lets adHelper show
        // an interstitial and set the count; any later count above 3 drops to 2, so the following
        // click is the third again.
        clickCount++;

        if (!Constants.InterstitialAdFlag) {
            if (clickCount == 3) {
                clickCount = adHelper.showInterstitial(this);
                if (adHelper.interstitialShown) return true;
            } else if (clickCount > 3) {
                clickCount = 2;
            }
        }
        return false;

    }


}
