/*
 * Shows a stored resume as a scrollable, zoomable PDF preview and lets the user switch among seven
 * layout styles, send, print, upload to Dropbox or edit it. The resume is found through the ZPK
 * extra. onReady opens its PDF from the app's databases folder, renders every page to a bitmap and
 * hands the list to PdfPreviewAdapter. Choosing a style fills the matching layout in
 * populateStyle. A one-shot global-layout listener then exports a new PDF on a background thread,
 * and the ResumeExporter callback calls onReady again to reload the preview. Sending and style
 * changes are limited by preference counters unless Constants.getADFlag reports the matching flag,
 * and rewarded ads are offered when the counters run low or out.
 */
package com.velrevio.quickresume.views.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.adapter.PdfPreviewAdapter;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.customview.ZoomRecyclerView;
import com.velrevio.quickresume.entity.ZTBALLMODULE;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.DropboxUtil.DropboxClientFactory;
import com.velrevio.quickresume.utils.DropboxUtil.DropboxHelper;
import com.velrevio.quickresume.utils.DropboxUtil.DropboxUploadTask;
import com.velrevio.quickresume.utils.DropboxUtil.core.android.DropboxAuth;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxFile;
import com.velrevio.quickresume.utils.AppStoreHelper;
import com.velrevio.quickresume.utils.ScreenUtils;
import com.velrevio.quickresume.utils.ImageUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.utils.ads.RewardAdManager;
import com.velrevio.quickresume.utils.pdf.FileDocumentAdapter;
import com.velrevio.quickresume.utils.pdf.ResumeExporter;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.velrevio.quickresume.views.activity.addresume.AddResumeActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfPreviewAcivity extends BaseActivity implements View.OnClickListener, RewardAdManager.RewardCallback{
    LinearLayout pdfLayout;
    LinearLayout backLayout;
    LinearLayout sendLayout;
    LinearLayout styleLayout;
    LinearLayout dropboxLayout;
    LinearLayout printLayout;
    LinearLayout editLayout;
    LinearLayout rootLayout;
    ZoomRecyclerView pageList;
    PdfPreviewAdapter pageAdapter;
    /**
     * The stream, descriptors and renderer stay open between loads so that the next onReady or
     * releaseRenderer can close them.
     */
    FileInputStream pdfStream;
    FileDescriptor pdfDescriptor;
    ParcelFileDescriptor parcelDescriptor;
    PdfRenderer renderer;
    PdfRenderer.Page currentPage;
    TextView titleTv;
    TextView pageIndicator;
    TextView style1NameTv, style2NameTv, style3NameTv, style4NameTv, style5NameTv, style6NameTv, style7NameTv;
    TextView style1BasicTv, style2BasicTv, style3BasicTv, style4BasicTv, style5BasicTv, style6BasicTv, style7MapTv, style7PhoneTv, style7FaxTv, style7EmailTv;
    ImageView style5BasicIv, style7BasicIv;
    TextView basicTv, style2Tv, style3Tv, style4Tv, style5Tv, style6Tv, style7Tv;
    View styleDialogView, uploadDialogView;
    AlertDialog styleDialog;
    AlertDialog uploadDialog;
    TextView progressTv;
    String pdfName;
    /**
     * Holds only the most recently rendered page; releaseRenderer recycles this one bitmap.
     */
    Bitmap pageBitmap;
    LinearLayout style1Layout, style2Layout, style3Layout, style4Layout, style5Layout, style6Layout, style7Layout;

    List<ZTBPARENT> parents;
    List<Bitmap> pageBitmaps;
    /**
     * Indexed by style number 0 to 6, in the same order as styleLayouts, so one index selects both
     * the dialog entry and the layout it stands for.
     */
    List<TextView> styleTexts;
    List<ZTBALLMODULE> modules;
    List<LinearLayout> styleLayouts;

    /**
     * Primary key of the shown resume, read from the ZPK extra; it stays 0 when the activity
     * starts without extras.
     */
    int resumeId;
    ZTBRESUME resume;
    /**
     * pageCount is set by onReady and read by the scroll indicator. styleIndex is set by
     * populateStyle and read by the export thread to pick a template.
     */
    int fontSize, lineSpacing, styleIndex, pageCount;
    /**
     * modified becomes true once the preview was regenerated or reloaded, and finish turns it into
     * the global refresh flag. leftApp records whether another app was in front when this activity
     * stopped.
     */
    boolean modified, leftApp;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    ArrayList<String> paths = new ArrayList<>();
    /**
     * The preference key, EMAILNUM_KEY or STYLE_KEY, whose counter ran low or out when a rewarded
     * ad was last offered.
     */
    String pendingKey;
    @Override
    protected int getLayoutId() {
        return R.layout.pdfperviewlayout;
    }

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    FrameLayout adLayout;
    @Override
    protected void initFormatters() {
        super.initFormatters();
        // The list is searched linearly for the row whose Z_PK equals the extra. If none matches,
        // resume and pdfName stay null.
        if (getIntent().getExtras()!=null) {
            resumeId = getIntent().getExtras().getInt("ZPK",0);
            List<ZTBRESUME> resumes = dbHelper.queryResumes();
            for (int i=0;i<resumes.size();i++) {
                if (resumes.get(i).getZ_PK()==resumeId) {
                    resume = resumes.get(i);
                    pdfName = resume.getZPDFNAME()+".pdf";
                    break;
                }
            }
        }
        // onReady runs whether or not a resume was found. An open failure is caught inside
        // onReady, which only prints the stack trace.
        onReady();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Rewards earned through RewardAdManager are reported back to this activity.
        RewardAdManager.setRewardCallback(this);
        adLayout = findViewById(R.id.ad_flayout);
        if (adHelper!=null) adHelper.showBanner(getApplicationContext(), null, adLayout,this);
        titleTv = findViewById(R.id.title_tv);
        titleTv.setSelected(true);
        pdfLayout = findViewById(R.id.pdf_llayout);
        style1Layout = pdfLayout.findViewById(R.id.style1_llayout);
        style2Layout = pdfLayout.findViewById(R.id.style2_llayout);
        style3Layout = pdfLayout.findViewById(R.id.style3_llayout);
        rootLayout = findViewById(R.id.root_llayout);
        pageIndicator = findViewById(R.id.page_tv);
        backLayout = findViewById(R.id.back_llayout);
        sendLayout = findViewById(R.id.send_llayout);
        styleLayout = findViewById(R.id.style_llayout);
        dropboxLayout = findViewById(R.id.dropbox_llayout);
        printLayout = findViewById(R.id.print_llayout);
        editLayout = findViewById(R.id.edit_llayout);
        pageList = findViewById(R.id.preview_rv);
        backLayout.setOnClickListener(this);
        sendLayout.setOnClickListener(this);
        styleLayout.setOnClickListener(this);
        dropboxLayout.setOnClickListener(this);
        printLayout.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        // setupLayoutListener must run before any call to populateStyle, because populateStyle
        // attaches layoutListener and would otherwise attach null.
        initStyleDialogs();
        bindStyleViews();
        setupLayoutListener();
        pageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A single page shows no indicator. With more pages, the most visible position is
                // turned 1-based, so position 1 of 3 reads "2/3".
                if (pageCount>1) {
                    pageIndicator.setVisibility(View.VISIBLE);
                    pageIndicator.setText((findMostVisiblePosition(recyclerView, RecyclerView.VERTICAL) + 1)+"/" + pageCount);
                }
                // When scrolling stops, the indicator hides 2 seconds later. Every idle state
                // posts its own delayed hide.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pageIndicator.setVisibility(View.INVISIBLE);
                        }
                    }, 2000);
                }
            }
        });
    }

    private void setupLayoutListener() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // One export per style choice: the listener detaches itself on the first layout
                // pass, so later passes start no second export; populateStyle adds it again.
                pdfLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Font size (default 12) and line spacing (default 0) are read at export time, so
                // changes saved elsewhere apply to the next export.
                fontSize = prefs.getInt("FONTSIZE",12);
                lineSpacing = prefs.getInt("LINESPACE",0);
                // Exporting runs off the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        // Indices 0 and 4 share template one, 1 and 5 share template two, 2 uses
                        // three, 3 uses four and 6 uses five. In each case pdfLayout shows
                        // whichever style layout populateStyle made visible.
                        if (styleIndex==0) {
                            ResumeExporter.exportTemplateOne(pdfLayout, getBaseContext(), parents, modules, fontSize, lineSpacing, pdfName);
                        } else if (styleIndex == 1) {
                            ResumeExporter.exportTemplateTwo(pdfLayout, getBaseContext(), parents, modules, fontSize, lineSpacing, pdfName);
                        } else if (styleIndex == 2) {
                            ResumeExporter.exportTemplateThree(pdfLayout, getBaseContext(), parents, modules, fontSize, lineSpacing, pdfName);
                        } else if (styleIndex==3) {
                            ResumeExporter.exportTemplateFour(pdfLayout, getBaseContext(), parents, modules, fontSize, lineSpacing, pdfName);
                        } else if (styleIndex==4) {
                            ResumeExporter.exportTemplateOne(pdfLayout, getBaseContext(), parents, modules, fontSize, lineSpacing, pdfName);
                        } else if (styleIndex==5) {
                            ResumeExporter.exportTemplateTwo(pdfLayout, getBaseContext(), parents, modules, fontSize, lineSpacing, pdfName);
                        } else if (styleIndex==6) {
                            ResumeExporter.exportTemplateFive(pdfLayout, getBaseContext(), parents, modules, fontSize, lineSpacing, pdfName);
                        }
                    }
                }).start();
            }
        };
        registerRefreshCallback();
    }

    /**
     * When an export completes, the preview reloads and the layout listener is detached, if it is
     * still attached.
     */
    private void registerRefreshCallback() {
        ResumeExporter.setCallback(new ResumeExporter.ExportCallback() {
            @Override
            public void onFinished() {
                if (PdfPreviewAcivity.this!=null) onReady();
                pdfLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });
    }

    private void initStyleDialogs() {
        // Both dialogs get a no-argument ColorDrawable, which is transparent, so only the inflated
        // layouts are drawn.
        uploadDialogView = getLayoutInflater().inflate(R.layout.pdfuploaddialoglayout, null);
        progressTv = uploadDialogView.findViewById(R.id.progress_tv);
        uploadDialog = new AlertDialog.Builder(this).setView(uploadDialogView).create();
        uploadDialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        styleDialogView = getLayoutInflater().inflate(R.layout.styledialoglayout, null);
        basicTv = styleDialogView.findViewById(R.id.basic_tv);
        style2Tv = styleDialogView.findViewById(R.id.style2_tv);
        style3Tv = styleDialogView.findViewById(R.id.style3_tv);
        style4Tv = styleDialogView.findViewById(R.id.style4_tv);
        style5Tv = styleDialogView.findViewById(R.id.style5_tv);
        style6Tv = styleDialogView.findViewById(R.id.style6_tv);
        style7Tv = styleDialogView.findViewById(R.id.style7_tv);
        styleTexts = new ArrayList<TextView>();
        styleTexts.add(basicTv);styleTexts.add(style2Tv);styleTexts.add(style3Tv);styleTexts.add(style4Tv);
        styleTexts.add(style5Tv);styleTexts.add(style6Tv);styleTexts.add(style7Tv);
        // Entries 2 to 7 get the Style label with their number; for example j = 3 labels
        // styleTexts[2], the third entry, as Style 3. The first entry keeps its own text.
        for (int j=1;j<8;j++) {
            if (j==1) continue;
            styleTexts.get(j-1).setText(getString(R.string.Style)+" "+j);
        }
        styleDialog = new AlertDialog.Builder(this).setView(styleDialogView).create();
        styleDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        // The style picker does not dim the preview behind it and sits at the bottom of the
        // screen, raised 50 dp by the y offset that Gravity.BOTTOM measures from the bottom edge.
        styleDialog.getWindow().setDimAmount(0);
        Window styleWindow = styleDialog.getWindow();
        WindowManager.LayoutParams styleParams = styleWindow.getAttributes();
        styleParams.y = ScreenUtils.dpToPx(this, 50);
        styleParams.gravity = Gravity.BOTTOM;
        styleWindow.setAttributes(styleParams);
        basicTv.setOnClickListener(this);
        style2Tv.setOnClickListener(this);
        style3Tv.setOnClickListener(this);
        style4Tv.setOnClickListener(this);
        style5Tv.setOnClickListener(this);
        style6Tv.setOnClickListener(this);
        style7Tv.setOnClickListener(this);
        // Constants.PDF_STYLE must be between 0 and 6, or this lookup throws.
        styleTexts.get(Constants.PDF_STYLE).setTextColor(getResources().getColor(R.color.toolbarBlue));
        styleTexts.get(Constants.PDF_STYLE).setTypeface(Typeface.DEFAULT_BOLD);
    }

    private void bindStyleViews() {
        style1Layout = findViewById(R.id.style1_llayout);
        style2Layout = findViewById(R.id.style2_llayout);
        style3Layout = findViewById(R.id.style3_llayout);
        style4Layout = findViewById(R.id.style4_llayout);
        style5Layout = findViewById(R.id.style5_llayout);
        style6Layout = findViewById(R.id.style6_llayout);
        style7Layout = findViewById(R.id.style7_llayout);
        styleLayouts = new ArrayList<LinearLayout>();
        styleLayouts.add(style1Layout);styleLayouts.add(style2Layout);styleLayouts.add(style3Layout);styleLayouts.add(style4Layout);
        styleLayouts.add(style5Layout);styleLayouts.add(style6Layout);styleLayouts.add(style7Layout);
        style1NameTv = findViewById(R.id.style1name_tv);
        style2NameTv = findViewById(R.id.style2name_tv);
        style3NameTv = findViewById(R.id.style3name_tv);
        style4NameTv = findViewById(R.id.style4name_tv);
        style5NameTv = findViewById(R.id.style5name_tv);
        style6NameTv = findViewById(R.id.style6name_tv);
        style7NameTv = findViewById(R.id.style7name_tv);
        style1BasicTv = findViewById(R.id.style1basic_tv);
        style2BasicTv = findViewById(R.id.style2basic_tv);
        style3BasicTv = findViewById(R.id.style3basic_tv);
        style4BasicTv = findViewById(R.id.style4basic_tv);
        style5BasicTv = findViewById(R.id.style5basic_tv);
        style6BasicTv = findViewById(R.id.style6basic_tv);
        style7MapTv = findViewById(R.id.style7map_tv);
        style7PhoneTv = findViewById(R.id.style7iphone_tv);
        style7FaxTv = findViewById(R.id.style7fax_tv);
        style7EmailTv = findViewById(R.id.style7email_tv);
        style5BasicIv = findViewById(R.id.style5basic_iv);
        style7BasicIv = findViewById(R.id.style7basic_iv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_llayout:
                finish();
                break;
            case R.id.send_llayout:
                // Sending is free when the export flag is set. Otherwise it needs a positive
                // EMAILNUM_KEY count, which starts at 10 and is decreased in onActivityResult. At
                // zero, a rewarded ad is offered for that key.
                if (Constants.getADFlag("com.velrevio.quickresume.export",this)) {
                    exportResumePdf(resume);
                } else {
                    if (prefs.getInt("EMAILNUM_KEY", 10)>0) {
                        exportResumePdf(resume);
                    } else {
                        pendingKey = "EMAILNUM_KEY";
                        showRewardAd(pendingKey, true);
                    }
                }
                break;
            case R.id.dropbox_llayout:
                // An unlinked account starts OAuth. The token it yields is picked up by
                // loadDropboxToken the next time onResume runs, and after that a tap uploads.
                if (!isDropboxLinked()) {
                    DropboxAuth.startOAuth(this, "YOUR_DROPBOX_APP_KEY");
                } else {
                    // The local file is the resume's ZPDFNAME plus .pdf, the same file onReady
                    // renders, while the remote name uses ZRESUMENAME.
                    uploadToDropbox(new File("/data/data/com.velrevio.quickresume/databases"+ File.separator+resume.getZPDFNAME()+".pdf"), resume.getZRESUMENAME()+".pdf");
                }
                break;
            case R.id.print_llayout:
                printPdf(new File("/data/data/com.velrevio.quickresume/databases", resume.getZPDFNAME() + ".pdf").toString());
                break;
            case R.id.edit_llayout:
                if (getIntent().getExtras()!=null) {
                    // The anim extra is put on this activity's intent before its extras are read,
                    // so the editor receives it along with ZPK.
                    getIntent().putExtra("anim",2);
                    openActivity(AddResumeActivity.class, getIntent().getExtras());
                } else {
                    openActivity(AddResumeActivity.class, null);
                }
                overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first);
                break;
            case R.id.style_llayout:
                styleDialog.show();
                // The resume's saved style is highlighted each time the picker opens, overriding
                // any highlight left from before.
                if (resume!=null) highlightStyle(resume.getZPDFSTYLE());
                break;
            case R.id.basic_tv:
                // The basic style skips selectStyle, so it uses no counter and is applied again
                // even when it is already the current style.
                applyStyle(0);
                break;
            case R.id.style2_tv:
                selectStyle(1);
                break;
            case R.id.style3_tv:
                selectStyle(2);
                break;
            case R.id.style4_tv:
                selectStyle(3);
                break;
            case R.id.style5_tv:
                selectStyle(4);
                break;
            case R.id.style6_tv:
                selectStyle(5);
                break;
            case R.id.style7_tv:
                selectStyle(6);
                break;
            // Both dialog buttons belong to confirmDialog. Watching the video shows a loaded
            // reward or starts loading one.
            case R.id.closedialog_iv:
                confirmDialog.dismiss();
                break;
            case R.id.watchvideo_llayout:
                confirmDialog.dismiss();
                RewardAdManager.showOrLoadReward();
                break;
            default: break;
        }
    }

    /**
     * The resume's PDF is read from the databases folder, and the remote file goes to the Dropbox
     * root under remoteName.
     */
    private void uploadToDropbox(File src, String remoteName) {
        progressTv.setText(getString(R.string.Uploading));
        // The dialog is sized through SystemUtils with factors 0.5 and 0.2 and centered. Its text
        // moves from Uploading to the result.
        SystemUtils.setDialogSize(uploadDialog, this, 0.5, 0.2, Gravity.CENTER);
        new DropboxUploadTask(this, DropboxClientFactory.getClient(), new DropboxUploadTask.UploadCallback() {
            @Override
            public void onSuccess(DropboxFile result) {
                progressTv.setText(getString(R.string.Sucessfully));
                // The success or failure text stays visible for 200 ms before the dialog closes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadDialog.dismiss();
                    }
                }, 200);
            }

            @Override
            public void onFailure(Exception e) {
                progressTv.setText(getString(R.string.Failure));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadDialog.dismiss();
                    }
                }, 200);
            }
        }).execute(src.toString(), File.separator + remoteName);
    }

    protected boolean isDropboxLinked() {
        // Linked means an access token is stored under access-token in the dropbox-sample
        // preferences, which loadDropboxToken writes.
        SharedPreferences prefs = getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        return prefs.getString("access-token", null) != null;
    }

    private void selectStyle(int index) {
        // Picking the style the resume already has does nothing and spends no count.
        if (resume!=null&&resume.getZPDFSTYLE() == index) return;
        if (Constants.getADFlag("com.velrevio.quickresume.style",this)) {
            applyStyle(index);
        } else {
            // Without the style flag, each change spends one STYLE_KEY count (default 0, so no
            // free changes until it is raised). For example, a count of 3 applies the style,
            // stores 2, and since 2 is at most 2 shows a loaded rewarded ad with reward type 0. A
            // count of 0 offers a rewarded ad instead.
            int styleNum = prefs.getInt("STYLE_KEY",0);
            if (styleNum>0) {
                applyStyle(index);
                styleNum--;
                prefsEditor.putInt("STYLE_KEY",styleNum);
                prefsEditor.commit();
                if (styleNum<=2&&videoAdUtil.isRewardedAdLoaded()) {
                    setRewardType(0);
                    videoAdUtil.showRewardedAd();
                }
            } else {
                showRewardAd("STYLE_KEY", true);
                pendingKey = "STYLE_KEY";
            }
        }
    }

    private void applyStyle(int index) {
        styleDialog.dismiss();
        // The refresh flag is raised only when the style differs from the global one, and it is
        // compared before setPdfStyle overwrites that value.
        if (index!=Constants.PDF_STYLE) Constants.setRefreshFlag(true);
        Constants.setPdfStyle(index);
        highlightStyle(index);
        // populateStyle starts the regeneration. The new style is then written to the resume row,
        // which must be non-null here.
        populateStyle(index, resumeId);
        resume.setZPDFSTYLE(index);
        dbHelper.updateResume(resume);
    }

    private void highlightStyle(int index) {
        // index must be 0 to 6. The chosen entry is bold in the toolbar color and every other
        // entry goes back to the plain item style.
        styleTexts.get(index).setTextColor(getResources().getColor(R.color.toolbarBlue));
        styleTexts.get(index).setTypeface(Typeface.DEFAULT_BOLD);
        for (int k=0;k<styleTexts.size();k++) {
            if (k==index) continue;
            styleTexts.get(k).setTextColor(getResources().getColor(R.color.itemTextColor));
            styleTexts.get(k).setTypeface(Typeface.DEFAULT);
        }
    }

    private void printPdf(String filePath) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        FileDocumentAdapter fda = new FileDocumentAdapter(filePath);
        // Null print attributes leave page size and other settings to the system print dialog, and
        // FileDocumentAdapter supplies the file at filePath.
        printManager.print("jobName", fda, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The token is reloaded on each resume, which also catches a token just returned by the
        // OAuth flow started in onClick.
        loadDropboxToken();
        // setCallback is called again on resume so the export callback refers to this activity
        // once it is back in front.
        registerRefreshCallback();
        if (Constants.getRefreshFlag()) {
            // A raised refresh flag, set for example after editing, reloads the preview after 300
            // ms, marks the screen modified and clears the flag so the reload happens once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onReady();
                    modified = true;
                    Constants.setRefreshFlag(false);
                }
            }, 300);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Compares the package in front with this app's. leftApp is true when another app, such as
        // a share target, took the foreground.
        if (SystemUtils.getTopPackageName(this).equals(getPackageName())) {
            leftApp = false;
        } else {
            leftApp = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseRenderer();
    }

    @Override
    public void finish() {
        // Passing modified on through the refresh flag lets a screen that checks the flag on
        // resume reload.
        if (modified) Constants.setRefreshFlag(true);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The send counter is decremented only when another app was in front during the export and
        // the export flag is not set. It starts at 10, so the hint becomes eligible once five
        // counted exports bring it down to 5. A loaded rewarded ad is then shown, as on the main
        // screen.
        if (requestCode==AppStoreHelper.SHARE_REQUEST_CODE) {
            // Returning from a share without ever leaving the app does not count as a send.
            if (leftApp) {
                if (!Constants.getADFlag("com.velrevio.quickresume.export",this)) {
                    prefsEditor.putInt("EMAILNUM_KEY", prefs.getInt("EMAILNUM_KEY",10)-1);
                    prefsEditor.commit();
                    if (prefs.getInt("EMAILNUM_KEY",10)<=5) {
                        pendingKey = "EMAILNUM_KEY";
                        if (videoAdUtil.isRewardedAdLoaded()) {
                            setRewardType(1);
                            videoAdUtil.showRewardedAd();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onReady() {
        // A new list is built on every load, so the adapter created below never shares a list with
        // an earlier load.
        pageBitmaps=new ArrayList<>();
        try {
            // What the previous load opened is closed before being replaced (its pages already are).
            if (renderer!=null) { renderer.close(); renderer=null; }
            if (parcelDescriptor!=null) parcelDescriptor.close();
            if (pdfStream!=null) pdfStream.close();
            // The file is the resume's ZPDFNAME plus .pdf in the app's databases folder, the same
            // path the exporter output is read back from.
            pdfStream=new FileInputStream("/data/data/com.velrevio.quickresume/databases" +File.separator+resume.getZPDFNAME()+".pdf");
            pdfDescriptor= pdfStream.getFD();
            // dup gives PdfRenderer its own descriptor, so the stream and the parcel descriptor
            // are each closed separately later.
            parcelDescriptor=ParcelFileDescriptor.dup(pdfDescriptor);
            renderer=new PdfRenderer(parcelDescriptor);
            pageCount=renderer.getPageCount();
            // PdfRenderer allows only one open page, so each page is closed before the next opens.
            // Bitmaps are twice the page size, so a 600 by 800 page becomes 1200 by 1600
            // ARGB_8888, about 7.7 MB per page kept in memory.
            for (int j=0;j<renderer.getPageCount();j++){
                currentPage=renderer.openPage(j);
                pageBitmap = Bitmap.createBitmap((int) (currentPage.getWidth() * 2f), (int) (currentPage.getHeight() * 2f), Bitmap.Config.ARGB_8888);
                currentPage.render(pageBitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                pageBitmaps.add(pageBitmap);
                currentPage.close();
            }
            // The adapter and layout manager are set on the UI thread because onReady can also be
            // called from the export callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageList.setLayoutManager(new LinearLayoutManager(PdfPreviewAcivity.this));
                    pageAdapter=new PdfPreviewAdapter(PdfPreviewAcivity.this,pageBitmaps);
                    pageList.setAdapter(pageAdapter);
                    pageList.setEnableScale(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ends the touch block that populateStyle started, whether the load succeeded or not.
        touchBlocked = false;
    }

    private void releaseRenderer(){
        // Releases what onReady left open when the activity is destroyed. Close failures are only
        // printed, so each later resource is still closed.
        if(pageBitmap!=null){
            pageBitmap.recycle();
            pageBitmap=null;
        }
        if (renderer!=null) {
            renderer.close();
        }
        if (parcelDescriptor!=null) {
            try {
                parcelDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (pdfStream!=null) {
            try {
                pdfStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadDropboxToken() {
        SharedPreferences prefs = getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        // A stored token wins. Otherwise a token from DropboxAuth, present after a finished OAuth
        // flow, is saved and used. With neither, no client is set up.
        if (accessToken == null) {
            accessToken = DropboxAuth.getAccessToken();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                setDropboxToken(accessToken);
            }
        } else {
            setDropboxToken(accessToken);
        }
        String uid = DropboxAuth.getUid();
        String storedUid = prefs.getString("user-id", null);
        // The user id is written only when DropboxAuth reports one that differs from the stored
        // one.
        if (uid != null && !uid.equals(storedUid)) {
            prefs.edit().putString("user-id", uid).apply();
        }
    }

    private void setDropboxToken(String dropboxToken) {
        // The token is set first, so the client passed to DropboxHelper is fetched after it
        // carries the token.
        DropboxClientFactory.setAccessToken(dropboxToken);
        DropboxHelper.init(getApplicationContext(), DropboxClientFactory.getClient());
    }

    // Set while the preview PDF is being regenerated; touches are ignored meanwhile
    boolean touchBlocked = false;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false without calling super means no view in the window receives the event.
        if (touchBlocked) return false;
        return super.dispatchTouchEvent(ev);
    }

    public void populateStyle(int index, int id) {
        // Language 4 or 7 puts the last name before the first name in the header.
        int language = prefs.getInt("Language", 0);
        // Touches stay blocked until onReady runs after the export, and modified makes finish
        // raise the refresh flag.
        touchBlocked = true;
        modified=true;
        styleIndex=index;
        modules = dbHelper.queryModules(id);
        parents = new ArrayList<ZTBPARENT>();
        for (int i=0;i<modules.size();i++) {
            // Modules with display order 0 or with ZHIDDEN equal to 1 contribute no parents, so
            // their entries are left out of the export too.
            if (modules.get(i).getZDISPLAYORDER()==0||modules.get(i).getZHIDDEN()==1) continue;
            parents.addAll(dbHelper.queryParents(modules.get(i).getZ_PK()));
        }
        // The name header is hidden when the module with display order 1000 has an enabled entry
        boolean hideResumeTitle=false;
        for (int i=0;i<modules.size();i++) {
            if (modules.get(i).getZDISPLAYORDER()==1000) {
                for (int j=0;j<parents.size();j++) {
                    if (parents.get(j).getZREL_ALLMODULE()==modules.get(i).getZ_PK()&&parents.get(j).getZENABLE()==1) {
                        hideResumeTitle=true;
                        break;
                    }
                }
            }
        }
        // Each branch shows only the layout at styleIndex and hides the other six. It then fills
        // that layout from the first parent whose Z_ENT is 4; if there is none, the previous texts
        // remain.
        if (styleIndex==0) {
            for (int k=0;k<styleLayouts.size();k++) {
                if (k==styleIndex) {
                    styleLayouts.get(k).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(k).setVisibility(View.GONE);
                }
            }
            for (int i=0;i<parents.size();i++) {
                if (parents.get(i).getZ_ENT()!=4) continue;
                if (language==4||language==7) {
                    style1NameTv.setText(parents.get(i).getZLASTNAME()+" "+parents.get(i).getZFIRSTNAME());
                } else {
                    style1NameTv.setText(parents.get(i).getZFIRSTNAME()+" "+parents.get(i).getZLASTNAME());
                }
                bindAddress(parents.get(i),style1BasicTv);
                break;
            }
            style1NameTv.setVisibility(hideResumeTitle ? View.GONE : View.VISIBLE);
        } else if (styleIndex==1) {
            for (int k=0;k<styleLayouts.size();k++) {
                if (k==styleIndex) {
                    styleLayouts.get(k).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(k).setVisibility(View.GONE);
                }
            }
            for (int i=0;i<parents.size();i++) {
                if (parents.get(i).getZ_ENT()!=4) continue;
                if (language==4||language==7) {
                    style2NameTv.setText(parents.get(i).getZLASTNAME()+" "+parents.get(i).getZFIRSTNAME());
                } else {
                    style2NameTv.setText(parents.get(i).getZFIRSTNAME()+" "+parents.get(i).getZLASTNAME());
                }
                bindAddress(parents.get(i),style2BasicTv);
                break;
            }
            style2NameTv.setVisibility(hideResumeTitle ? View.GONE : View.VISIBLE);
        } else if (styleIndex==2) {
            for (int k=0;k<styleLayouts.size();k++) {
                if (k==styleIndex) {
                    styleLayouts.get(k).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(k).setVisibility(View.GONE);
                }
            }
            // For index 2, and likewise index 3, the name view's visibility is not changed by
            // hideResumeTitle.
            for (int i=0;i<parents.size();i++) {
                if (parents.get(i).getZ_ENT()!=4) continue;
                if (language==4||language==7) {
                    style3NameTv.setText(parents.get(i).getZLASTNAME()+" "+parents.get(i).getZFIRSTNAME());
                } else {
                    style3NameTv.setText(parents.get(i).getZFIRSTNAME()+" "+parents.get(i).getZLASTNAME());
                }
                bindAddress(parents.get(i),style3BasicTv);
                break;
            }
        } else if (styleIndex==3) {
            for (int k=0;k<styleLayouts.size();k++) {
                if (k==styleIndex) {
                    styleLayouts.get(k).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(k).setVisibility(View.GONE);
                }
            }
            for (int i=0;i<parents.size();i++) {
                if (parents.get(i).getZ_ENT()!=4) continue;
                if (language==4||language==7) {
                    style4NameTv.setText(parents.get(i).getZLASTNAME()+" "+parents.get(i).getZFIRSTNAME());
                } else {
                    style4NameTv.setText(parents.get(i).getZFIRSTNAME()+" "+parents.get(i).getZLASTNAME());
                }
                bindAddress(parents.get(i),style4BasicTv);
                break;
            }
        } else if (styleIndex==4) {
            for (int k=0;k<styleLayouts.size();k++) {
                if (k==styleIndex) {
                    styleLayouts.get(k).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(k).setVisibility(View.GONE);
                }
            }
            for (int i=0;i<parents.size();i++) {
                if (parents.get(i).getZ_ENT()!=4) continue;
                if (language==4||language==7) {
                    style5NameTv.setText(parents.get(i).getZLASTNAME()+" "+parents.get(i).getZFIRSTNAME());
                } else {
                    style5NameTv.setText(parents.get(i).getZFIRSTNAME()+" "+parents.get(i).getZLASTNAME());
                }
                bindAddress(parents.get(i),style5BasicTv);
                // The photo is loaded only when ZPHOTO is set, from that name plus .jpg, so an
                // earlier picture stays when it is null.
                if (parents.get(i).getZPHOTO()!=null) {
                    style5BasicIv.setImageBitmap(ImageUtils.getInstance().loadScaledBitmap(this, parents.get(i).getZPHOTO() + ".jpg"));
                }
                break;
            }
            style5NameTv.setVisibility(hideResumeTitle ? View.GONE : View.VISIBLE);
        } else if (styleIndex==5) {
            for (int k=0;k<styleLayouts.size();k++) {
                if (k==styleIndex) {
                    styleLayouts.get(k).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(k).setVisibility(View.GONE);
                }
            }
            for (int i=0;i<parents.size();i++) {
                if (parents.get(i).getZ_ENT()!=4) continue;
                if (language==4||language==7) {
                    style6NameTv.setText(parents.get(i).getZLASTNAME()+" "+parents.get(i).getZFIRSTNAME());
                } else {
                    style6NameTv.setText(parents.get(i).getZFIRSTNAME()+" "+parents.get(i).getZLASTNAME());
                }
                bindAddress(parents.get(i),style6BasicTv);
                break;
            }
            style6NameTv.setVisibility(hideResumeTitle ? View.GONE : View.VISIBLE);
        } else if (styleIndex==6) {
            for (int k=0;k<styleLayouts.size();k++) {
                if (k==styleIndex) {
                    styleLayouts.get(k).setVisibility(View.VISIBLE);
                } else {
                    styleLayouts.get(k).setVisibility(View.GONE);
                }
            }
            for (int i=0;i<parents.size();i++) {
                if (parents.get(i).getZ_ENT()!=4) continue;
                if (language==4||language==7) {
                    style7NameTv.setText(parents.get(i).getZLASTNAME()+" "+parents.get(i).getZFIRSTNAME());
                } else {
                    style7NameTv.setText(parents.get(i).getZFIRSTNAME()+" "+parents.get(i).getZLASTNAME());
                }
                // Address and apartment are joined with no separator. When both are null, the map
                // text keeps its previous value.
                if (parents.get(i).getZADDRESS()!=null&&parents.get(i).getZAPT()!=null) {
                    style7MapTv.setText(parents.get(i).getZADDRESS()+parents.get(i).getZAPT());
                } else if (parents.get(i).getZADDRESS()!=null&&parents.get(i).getZAPT()==null) {
                    style7MapTv.setText(parents.get(i).getZADDRESS());
                } else if (parents.get(i).getZADDRESS()==null&&parents.get(i).getZAPT()!=null) {
                    style7MapTv.setText(parents.get(i).getZAPT());
                }
                if (parents.get(i).getZFAX()!=null) {
                    style7FaxTv.setText(parents.get(i).getZFAX());
                }
                // The phone line is filled from ZPHOTONO. Each contact field is set only when
                // non-null and otherwise keeps its previous text.
                if (parents.get(i).getZPHOTONO()!=null) {
                    style7PhoneTv.setText(parents.get(i).getZPHOTONO());
                }
                if (parents.get(i).getZEMAIL()!=null) {
                    style7EmailTv.setText(parents.get(i).getZEMAIL());
                }
                if (parents.get(i).getZPHOTO()!=null) {
                    style7BasicIv.setImageBitmap(ImageUtils.getInstance().loadScaledBitmap(this, parents.get(i).getZPHOTO() + ".jpg"));
                }
                break;
            }
        }
        // The listener reads styleIndex, parents and modules assigned above, so they must be set
        // before the next layout pass fires it.
        pdfLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // The same style again lays nothing out again, so a layout pass is asked for here.
        pdfLayout.requestLayout();
    }
}
