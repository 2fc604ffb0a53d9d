/*
 * Runs the screen for creating or editing a resume: it lists the resume's sections from the
 * database, opens a section's editor on tap, and on save writes the resume row and renders a PDF.
 * initViews binds views and dialogs, then initFormatters picks the mode from the intent extras,
 * builds resumeContents and opens a database transaction. For a new resume it also inserts the row
 * and its default modules. Coming back from a section, sort or add-module screen with needRefresh
 * set rebuilds the list in onResume. saveResume commits the transaction and calls applyStyle,
 * which fills one hidden template layout that exportStyle's layout listener exports on a worker
 * thread; finish keeps retrying until the export callback sets enabled.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.adapter.CatalogAdapter;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.Resumecontent;
import com.velrevio.quickresume.entity.ZTBALLMODULE;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.ImageUtils;
import com.velrevio.quickresume.utils.KeyboardUtils;
import com.velrevio.quickresume.utils.LogUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.utils.pdf.ResumeExporter;
import com.velrevio.quickresume.views.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements the adapter's row-tap and name-edit callbacks; the single onClick handles the toolbar
 * icons and the buttons of the leave and error dialogs.
 */
public class AddResumeActivity extends BaseActivity implements View.OnClickListener, CatalogAdapter.ItemClickListener, CatalogAdapter.TextChangeListener {

    /**
     * True only when opened with extras whose "from" value is 1; it gates the copy action in
     * onClick.
     */
    boolean isEditing=false;
    TextView titleTv,saveTv, cancelTv,
            dialogTitleTv,dialogMessageTv,dialogOkTv,
            dialogCancelTv,dialogConfirmTv,leaveMessageTv,
    style1NameTv,style2NameTv,style3NameTv,
            style4NameTv,style5NameTv,style6NameTv,style7NameTv,
    style1BasicTv,style2BasicTv,style3BasicTv,style4BasicTv,style5BasicTv,style6BasicTv,
    style7MapTv,style7PhoneTv,style7FaxTv,style7EmailTv;
    CatalogAdapter adapter;
    LinearLayout style1Layout,style2Layout,style3Layout,
            style4Layout,style5Layout,style6Layout,style7Layout,pdfLayout,rootLayout;
    /**
     * resumeContents backs the adapter, with the editable name row at index 0 and the cover letter
     * row last; draftContents is filled only for a new resume, and onItemClick reads it instead of
     * resumeContents.
     */
    List<Resumecontent> resumeContents,draftContents;
    String resumeName;
    /**
     * resumeId is the Z_PK of the resume shown. entityType is scratch state: findModuleContent and
     * buildContentList write it and read it right after. coverEnabled and coverPk describe the
     * order-1000 module and stay 0 until a database-backed list is built.
     */
    int resumeId,entityType,coverEnabled,coverPk;
    List<ZTBALLMODULE> moduleList;
    List<ZTBPARENT> parents;
    ZTBALLMODULE moduleItem,newModule;
    List<ZTBRESUME> resumes;
    /**
     * currentResume is the row for resumeId found by buildContentList, newResume the row this
     * screen inserted, and selectedResume the row renamed and handed on from the copy dialog.
     */
    ZTBRESUME currentResume,newResume,selectedResume;
    RecyclerView catalogRv;
    /**
     * Stored module names that findModuleContent matches against; index i lines up with index i of
     * titles, icons, activityClasses and entityTypes.
     */
    String[] moduleNames;
    String[] imageNames;
    ImageView copyIv,addModuleIv,orderItemIv,
            style5BasicIv,style7BasicIv;
    Bundle extras;
    List<String> titles;
    List<Class> activityClasses;
    List<Integer> entityTypes,icons,imageIcons;
    /**
     * needRefresh is set just before another screen opens, so onResume rebuilds the list once on
     * return; isNew marks a resume created by this screen.
     */
    boolean needRefresh,isNew;
    /**
     * Z_PK of the order-1000 module, set by loadDraftContents or saveResume before
     * insertDefaultParent reads it.
     */
    Integer defaultParentId=0;
    AlertDialog errorDialog,confirmDialog;
    View errorDialogView,confirmDialogView;
    EditText itemRightEt;
    int fontSize,lineSpace,fromPage,animType;
    /**
     * Indexed by style number 0 to 6, the value stored as ZPDFSTYLE and passed to applyStyle.
     */
    List<LinearLayout> styleLayouts;
    /**
     * Created by exportStyle and attached by applyStyle; it is kept in a field so the export
     * callback can detach it.
     */
    ViewTreeObserver.OnGlobalLayoutListener exportLayoutListener;

    @Override
    protected int getLayoutId() {
        return R.layout.addresumelayout;
    }

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    public void onReady() {

    }

    /** The copy is handed on like a saved change, so the preview and the main screen reload. */
    @Override
    public void onRestored(Long pk) {
        super.onRestored(pk);
        Constants.setRefreshFlag(true);
    }

    /**
     * Binds the views and click handlers. initFormatters reads saveTv, cancelTv, titleTv and
     * copyIv, so they must be bound before it runs.
     */
    @Override
    protected void initViews() {
        super.initViews();
        initStyleViews();
        titleTv = findViewById(R.id.title_tv);
        saveTv = findViewById(R.id.save_tv);
        cancelTv = findViewById(R.id.cancel_tv);
        addModuleIv=findViewById(R.id.addmodule_iv);
        orderItemIv=findViewById(R.id.orderitem_iv);
        catalogRv=findViewById(R.id.catalog_rv);
        copyIv=findViewById(R.id.copyfile_iv);
        rootLayout=findViewById(R.id.root_llayout);
        pdfLayout=findViewById(R.id.pdf_llayout);
        cancelTv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        orderItemIv.setOnClickListener(this);
        addModuleIv.setOnClickListener(this);
        copyIv.setOnClickListener(this);
        // Confirm button of the copy dialog opened from the copy icon, separate from the leave
        // dialog's dialogConfirmTv.
        dialogConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the resumes fresh and picks the one whose Z_PK equals resumeId. The name
                // typed in the dialog is set on that object, which then goes to restoreResume
                // along with the display order of the last resume in the list.
                List<ZTBRESUME> resumes=dbHelper.queryResumes();
                for (int i=0;i<resumes.size();i++){
                    if (resumes.get(i).getZ_PK()==resumeId){
                        selectedResume=resumes.get(i);
                        break;
                    }
                }
                selectedResume.setZRESUMENAME(dialogInput.getText().toString());
                restoreResume(selectedResume,resumes.get(resumes.size()-1).getZDISPLAYORDER());
            }
        });
        // Cancel in the copy dialog only dismisses it.
        dialogCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreDialog.dismiss();
            }
        });
        initDialogs();
        setupKeyboardWatcher();
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();
        resumeContents=new ArrayList<>();
        moduleNames = getResources().getStringArray(R.array.itemName);
        initModuleLists();
        // Extras mean an existing resume: ZPK is its key, resumeName its current name, and "from"
        // and "anim" pick the mode and the exit animation.
        extras = getIntent().getExtras();
        if (extras != null) {
            fromPage=extras.getInt("from");
            animType=extras.getInt("anim");
            resumeName = extras.getString("resumeName");
            resumeId = extras.getInt("ZPK");
            LogUtils.log(className,"extras!=null");
            // An existing resume has no separate save button. The button relabeled Done runs
            // onCancel, which saves because saveTv is invisible.
            saveTv.setVisibility(View.INVISIBLE);
            cancelTv.setText(getString(R.string.Done));
            buildContentList();
            // Only a from value of 1 turns on edit mode and a working copy icon. Any other value
            // leaves isEditing false and tints the icon with the foreground color.
            if (fromPage!=1) {
                copyIv.setColorFilter(getResources().getColor(R.color.foreground));
            } else {
                titleTv.setText(getText(R.string.EditResume));
                isEditing=true;
            }

        } else {
            // isNew is still false at this point, so this call builds the fixed list of ten
            // sections plus the cover letter row. The database-backed list appears on the first
            // refresh in onResume.
            buildContentList();
            isNew=true;
            copyIv.setColorFilter(getResources().getColor(R.color.foreground));
        }
        initAdapter();
        // The transaction is begun in both modes. saveResume commits it, and the leave dialog's
        // confirm ends it without marking it successful.
        dbHelper.beginTransaction();
        if (isNew) {
            newResume = new ZTBRESUME();
            try {
                // Places the new resume after the last one, using the resumes field that
                // buildContentList just loaded: a last order of 3 gives 4. An empty list throws,
                // which is caught here, and the order becomes 0.
                newResume.setZDISPLAYORDER(resumes.get(resumes.size() - 1).getZDISPLAYORDER() + 1);
            } catch (Exception e) {
                newResume.setZDISPLAYORDER(0);
            }
            // This new bundle, holding only ZPK, replaces the null extras, so onResume's check
            // passes and the sort and add-module screens receive the new key.
            extras = new Bundle();
            dbHelper.insertResume(newResume);
            // The inserted row is read back as the last entry of queryResumes to get its
            // generated Z_PK, so that list must put it last.
            resumes = dbHelper.queryResumes();
            newResume = resumes.get(resumes.size()-1);
            newModule = new ZTBALLMODULE();
            extras.putInt("ZPK", newResume.getZ_PK());
            resumeId = newResume.getZ_PK();

            // The default modules are inserted under the new key before loadDraftContents reads
            // them back.
            dbHelper.insertDefaultModules(newResume.getZ_PK());
            loadDraftContents();

        }

    }

    // Default cover letter entry
    private void insertDefaultParent() {
        // The entry has entity type 5 and is linked to defaultParentId, the order-1000 module's
        // Z_PK as saveResume sets it. ZENABLE starts at 0.
        ZTBPARENT parent = new ZTBPARENT();
        // Entity type 5 matches the cover letter row that buildContentList adds and the parent
        // query it runs for the order-1000 module.
        parent.setZ_ENT(5);
        parent.setZREL_ALLMODULE(defaultParentId);
        parent.setZENABLE(0);
        // The greeting and closing come from string resources; the closing gets a fixed second
        // line after a comma and newline.
        String dear = getText(R.string.Dear).toString();
        String sincerely = getString(R.string.Sincerely) + ",\n" + "(null) (null)";
        parent.setZATTRIBUTE(dear);
        parent.setZATTRIBUTE1(sincerely);
        dbHelper.insertParent(parent);
    }

    /**
     * Builds draftContents for a new resume only, one entry per shown module in list order, and
     * records the order-1000 module's Z_PK as defaultParentId. It does nothing while newResume is
     * null.
     */
    private void loadDraftContents(){
        if (newResume != null) {
            draftContents=new ArrayList<>();
            // The modules are read fresh, so a refresh after the sort or add-module screens picks
            // up their new order and additions.
            moduleList = dbHelper.queryModules(newResume.getZ_PK());
            for (int i = 0; i < moduleList.size(); i++) {
                ZTBALLMODULE module = moduleList.get(i);
                // Hidden modules have no row in resumeContents, so they take no draft entry: a
                // row's position picks its draft entry.
                if (module.getZHIDDEN() == 1) {
                    continue;
                }
                // findModuleContent also sets the entityType field read two lines below. The cover
                // letter and custom modules match no built-in name; their rows are entity 5 and 2,
                // as in buildContentList.
                Resumecontent content = findModuleContent(module.getZNAME());
                content.setzPK(module.getZ_PK());
                content.setzENT(module.getZDISPLAYORDER() == 1000 ? 5 : module.getZDIY() == 1 ? 2 : entityType);
                content.setResourcesItemName(module.getZNAME());
                draftContents.add(content);
                if (module.getZDISPLAYORDER() == 1000) {
                    defaultParentId = module.getZ_PK();
                }
            }
        }
    }

    /**
     * Binds the seven template layouts and their name, contact and photo views, which applyStyle
     * fills before an export.
     */
    private void initStyleViews(){
        style1Layout=findViewById(R.id.style1_llayout);
        style2Layout=findViewById(R.id.style2_llayout);
        style3Layout=findViewById(R.id.style3_llayout);
        style4Layout=findViewById(R.id.style4_llayout);
        style5Layout=findViewById(R.id.style5_llayout);
        style6Layout=findViewById(R.id.style6_llayout);
        style7Layout=findViewById(R.id.style7_llayout);
        // The order of the adds fixes the style index: style1Layout is style 0 and style7Layout is
        // style 6.
        styleLayouts=new ArrayList<>();
        styleLayouts.add(style1Layout);
        styleLayouts.add(style2Layout);
        styleLayouts.add(style3Layout);
        styleLayouts.add(style4Layout);
        styleLayouts.add(style5Layout);
        styleLayouts.add(style6Layout);
        styleLayouts.add(style7Layout);

        style1NameTv=findViewById(R.id.style1name_tv);
        style2NameTv=findViewById(R.id.style2name_tv);
        style3NameTv=findViewById(R.id.style3name_tv);
        style4NameTv=findViewById(R.id.style4name_tv);
        style5NameTv=findViewById(R.id.style5name_tv);
        style6NameTv=findViewById(R.id.style6name_tv);
        style7NameTv=findViewById(R.id.style7name_tv);

        style1BasicTv=findViewById(R.id.style1basic_tv);
        style2BasicTv=findViewById(R.id.style2basic_tv);
        style3BasicTv=findViewById(R.id.style3basic_tv);
        style4BasicTv=findViewById(R.id.style4basic_tv);
        style5BasicTv=findViewById(R.id.style5basic_tv);
        style6BasicTv=findViewById(R.id.style6basic_tv);
        style7MapTv=findViewById(R.id.style7map_tv);
        style7PhoneTv=findViewById(R.id.style7iphone_tv);
        style7FaxTv=findViewById(R.id.style7fax_tv);
        style7EmailTv=findViewById(R.id.style7email_tv);

        style5BasicIv=findViewById(R.id.style5basic_iv);
        style7BasicIv=findViewById(R.id.style7basic_iv);
    }


    /**
     * Rebuilds resumeContents from scratch: row 0 is the editable resume name, then one row per
     * visible section, then the cover letter row. With extras or a new resume it reads the modules
     * of resumeId from the database; otherwise it uses the fixed ten-section list.
     */
    private void buildContentList() {
        LogUtils.log(className,"测试");
        resumeContents.clear();
        resumeContents.add(new Resumecontent(getString(R.string.ResumeName), 0, 0, null));
        // This also sets the resumes field that initFormatters reads for the next display order.
        resumes = dbHelper.queryResumes();
        if (extras != null||isNew) {
            if (isNew){
                // For a new resume, the row inserted last is taken as the one shown.
                resumeId=resumes.get(resumes.size()-1).getZ_PK();
            }
            moduleList = dbHelper.queryModules(resumeId);
            for (int i=0;i<resumes.size();i++){
                if (resumes.get(i).getZ_PK()==resumeId){
                    currentResume=resumes.get(i);
                    break;
                }
            }
            for (int i = 0; i < moduleList.size(); i++) {
                moduleItem = moduleList.get(i);
                // Modules with display order 0 never get a row. Order 1000 only supplies the key
                // and switch value for the cover letter row added after the loop.
                if (moduleItem.getZDISPLAYORDER()==0||moduleItem.getZDISPLAYORDER()==1000){
                    // The module with display order 1000 holds the cover letter
                    if (moduleItem.getZDISPLAYORDER()==1000){
                        parents = dbHelper.queryParentsByModuleAndEnt(5, moduleItem.getZ_PK());
                        coverPk = moduleItem.getZ_PK();
                        if (parents.size() != 0) {
                            // The first entity-5 parent's ZENABLE becomes the cover row's switch
                            // value; with no such parent it is 0.
                            coverEnabled = parents.get(0).getZENABLE();
                        } else{
                            coverEnabled=0;
                        }
                    }
                } else {
                    // Built-in sections that are not hidden.
                    if (moduleItem.getZDIY() == 0 && moduleItem.getZHIDDEN() == 0) {
                        // findModuleContent must run before queryParentsByModuleAndEnt because it
                        // sets entityType, which picks the parent type queried. A name matching no
                        // built-in module leaves entityType at the value from an earlier module.
                        Resumecontent content = findModuleContent(moduleItem.getZNAME());
                        parents = dbHelper.queryParentsByModuleAndEnt(entityType, moduleItem.getZ_PK());
                        content.setzENT(entityType);
                        content.setzPK(moduleItem.getZ_PK());
                        content.setResourcesItemName(moduleItem.getZNAME());

                        // A built-in section that already has entries of its type opens the entry
                        // list and shows an arrow, except the first three names in moduleNames,
                        // which keep their own screen. Example: a module matching moduleNames[3]
                        // with two saved parents opens EducationListActivity; with none it keeps
                        // EducationActivity and the edit icon.
                        if (parents.size() > 0 && !moduleItem.getZNAME().equals(moduleNames[0])
                                && !moduleItem.getZNAME().equals(moduleNames[1])
                                && !moduleItem.getZNAME().equals(moduleNames[2])) {
                            content.setActivityClass(EducationListActivity.class);
                            content.setItemRightPng(R.drawable.cell_arrows);
                        } else {
                            content.setItemRightPng(R.drawable.icon_edit2x);
                        }
                        // The first three names always show the arrow, whether or not they have
                        // entries.
                        if (moduleItem.getZNAME().equals(moduleNames[0])
                                || moduleItem.getZNAME().equals(moduleNames[1])
                                || moduleItem.getZNAME().equals(moduleNames[2])) {
                            content.setItemRightPng(R.drawable.cell_arrows);
                        }
                        resumeContents.add(content);
                    } else if (moduleItem.getZDIY() == 1 && moduleItem.getZHIDDEN() == 0) {
                        // Custom sections use entity type 2 and show their own stored name as the
                        // row title.
                        Resumecontent content = new Resumecontent(null, 0, 0, null);
                        entityType = 2;
                        parents = dbHelper.queryParentsByModuleAndEnt(entityType, moduleItem.getZ_PK());
                        content.setzENT(entityType);
                        content.setzPK(moduleItem.getZ_PK());
                        content.setItemName(moduleItem.getZNAME());
                        content.setResourcesItemName(moduleItem.getZNAME());
                        // imageNames and imageIcons are parallel, so the icon at the index where
                        // ZIMAGE matches is used. With no match the icon stays 0.
                        for (int j = 0; j < imageIcons.size(); j++) {
                            if (moduleItem.getZIMAGE().equals(imageNames[j])) {
                                content.setItemPng(imageIcons.get(j));
                                break;
                            }
                        }
                        // A custom section that has entries opens the list screen; otherwise it
                        // opens DiyModuleActivity to write the first one.
                        if (parents.size() > 0) {
                            content.setActivityClass(EducationListActivity.class);
                            content.setItemRightPng(R.drawable.cell_arrows);
                        } else {
                            content.setActivityClass(DiyModuleActivity.class);
                            content.setItemRightPng(R.drawable.icon_edit2x);
                        }
                        resumeContents.add(content);
                    }
                }
            }
        }else{
            // The fallback rows follow the same order as titles, icons and activityClasses in
            // initModuleLists. They carry no module key or entity type.
            resumeContents.add(new Resumecontent(getString(R.string.BasicInfo), R.drawable.icon_basicinfo2x, R.drawable.cell_arrows, BasicinfoActivity.class));
            resumeContents.add(new Resumecontent(getString(R.string.Profile), R.drawable.icon_profile2x, R.drawable.cell_arrows, ProfileActivity.class));
            resumeContents.add(new Resumecontent(getString(R.string.JobObjective), R.drawable.icon_jobobjective2x, R.drawable.cell_arrows, ProfileActivity.class));
            resumeContents.add(new Resumecontent(getString(R.string.Education), R.drawable.icon_education2x, R.drawable.icon_edit2x, EducationActivity.class));
            resumeContents.add(new Resumecontent(getString(R.string.Experience), R.drawable.icon_experience2x, R.drawable.icon_edit2x, ExperienceActivity.class));
            resumeContents.add(new Resumecontent(getString(R.string.Skills), R.drawable.icon_skills2x, R.drawable.icon_edit2x, ProfileActivity.class));
            resumeContents.add(new Resumecontent(getString(R.string.Languages), R.drawable.icon_languages2x, R.drawable.icon_edit2x, AddLanguageActivity.class));
            resumeContents.add(new Resumecontent(getString(R.string.Awards), R.drawable.icon_awards2x, R.drawable.icon_edit2x, AddAwardActivity.class));
            resumeContents.add(new Resumecontent(getString(R.string.References), R.drawable.icon_references2x, R.drawable.icon_edit2x, AddReferenceActivity.class));
            resumeContents.add(new Resumecontent(getString(R.string.Interests), R.drawable.icon_interests2x, R.drawable.icon_edit2x, ProfileActivity.class));
        }
        // The cover letter row uses entity type 5, matching queryParentsByModuleAndEnt(5, …) above
        // and insertDefaultParent.
        resumeContents.add(new Resumecontent(getString(R.string.CoverLetter), R.drawable.cover_letter2x, R.drawable.cell_arrows, coverEnabled, 5, coverPk, CoverLetterActivity.class));
    }

    /**
     * Fills lists indexed like moduleNames, so titles[i], icons[i], activityClasses[i] and
     * entityTypes[i] all belong to the module named moduleNames[i]. imageIcons is instead parallel
     * to imageNames and serves custom modules.
     */
    private void initModuleLists() {
        imageNames = getResources().getStringArray(R.array.imgArray);
        titles = new ArrayList<>();
        titles.add(getString(R.string.BasicInfo));
        titles.add(getString(R.string.Profile));
        titles.add(getString(R.string.JobObjective));
        titles.add(getString(R.string.Education));
        titles.add(getString(R.string.Experience));
        titles.add(getString(R.string.Skills));
        titles.add(getString(R.string.Languages));
        titles.add(getString(R.string.Awards));
        titles.add(getString(R.string.References));
        titles.add(getString(R.string.Interests));
        activityClasses = new ArrayList<>();
        activityClasses.add(BasicinfoActivity.class);
        activityClasses.add(ProfileActivity.class);
        activityClasses.add(ProfileActivity.class);
        activityClasses.add(EducationActivity.class);
        activityClasses.add(ExperienceActivity.class);
        activityClasses.add(ProfileActivity.class);
        activityClasses.add(AddLanguageActivity.class);
        activityClasses.add(AddAwardActivity.class);
        activityClasses.add(AddReferenceActivity.class);
        activityClasses.add(ProfileActivity.class);
        // The entity type picks which kind of parent rows a section holds: 4 for basic info, 2 for
        // profile, job objective, skills and interests, and 6, 7, 8, 3 and 9 for education,
        // experience, languages, awards and references.
        entityTypes = new ArrayList<>();
        entityTypes.add(4);
        entityTypes.add(2);
        entityTypes.add(2);
        entityTypes.add(6);
        entityTypes.add(7);
        entityTypes.add(2);
        entityTypes.add(8);
        entityTypes.add(3);
        entityTypes.add(9);
        entityTypes.add(2);
        icons=new ArrayList<>();
        icons.add(R.drawable.icon_basicinfo2x);
        icons.add(R.drawable.icon_profile2x);
        icons.add(R.drawable.icon_jobobjective2x);
        icons.add(R.drawable.icon_education2x);
        icons.add(R.drawable.icon_experience2x);
        icons.add(R.drawable.icon_skills2x);
        icons.add(R.drawable.icon_languages2x);
        icons.add(R.drawable.icon_awards2x);
        icons.add(R.drawable.icon_references2x);
        icons.add(R.drawable.icon_interests2x);
        // Twenty icons, one per entry of imageNames, in the same order.
        imageIcons = new ArrayList<>();
        imageIcons.add(R.drawable.icon_basicinfo2x);
        imageIcons.add(R.drawable.icon_education2x);
        imageIcons.add(R.drawable.icon_skills2x);
        imageIcons.add(R.drawable.icon_profile2x);
        imageIcons.add(R.drawable.icon_organizations2x);
        imageIcons.add(R.drawable.icon_interests2x);
        imageIcons.add(R.drawable.icon_experience2x);
        imageIcons.add(R.drawable.icon_references2x);
        imageIcons.add(R.drawable.icon_awards2x);
        imageIcons.add(R.drawable.icon_summary2x);
        imageIcons.add(R.drawable.icon_projects2x);
        imageIcons.add(R.drawable.icon_other2x);
        imageIcons.add(R.drawable.icon_publications2x);
        imageIcons.add(R.drawable.icon_courses2x);
        imageIcons.add(R.drawable.icon_testscores2x);
        imageIcons.add(R.drawable.icon_patents2x);
        imageIcons.add(R.drawable.icon_volunteeringcauses2x);
        imageIcons.add(R.drawable.icon_certifications2x);
        imageIcons.add(R.drawable.icon_jobobjective2x);
        imageIcons.add(R.drawable.icon_languages2x);
    }

    private void initAdapter(){
        // The adapter gets the rows and resumeName. Taps and name edits come back through
        // onItemClick and onTextEdited.
        adapter=new CatalogAdapter(this,resumeContents,resumeName);
        catalogRv.setLayoutManager(new LinearLayoutManager(this));
        catalogRv.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setTextChangeListener(this);
    }

    private void initDialogs(){
        // Builds two non-cancelable dialogs that are later sized by SystemUtils.setDialogSize: the
        // error dialog for an empty name and the leave dialog for an unsaved new resume. Their
        // buttons all route to onClick.
        errorDialogView = getLayoutInflater().inflate(R.layout.errordialoglayout,null);
        dialogTitleTv=errorDialogView.findViewById(R.id.dialogtitle_tv);
        dialogMessageTv=errorDialogView.findViewById(R.id.dialogessage_tv);
        dialogOkTv=errorDialogView.findViewById(R.id.dialogok_tv);
        errorDialog = new AlertDialog.Builder(this, R.style.dialog).setView(errorDialogView).setCancelable(false).create();
        dialogOkTv.setOnClickListener(this);

        confirmDialogView = LayoutInflater.from(this).inflate(R.layout.filesdowndialoglayout, null);
        confirmDialog = new AlertDialog.Builder(this, R.style.dialog).setView(confirmDialogView).setCancelable(false).create();
        dialogCancelTv = confirmDialogView.findViewById(R.id.dialogCancel_tv);
        dialogConfirmTv = confirmDialogView.findViewById(R.id.dialogConfirm_tv);
        leaveMessageTv=confirmDialogView.findViewById(R.id.dialogmessage);
        dialogConfirmTv.setTextColor(getResources().getColor(R.color.toolbarBlue));
        dialogCancelTv.setTextColor(getResources().getColor(R.color.toolbarBlue));
        dialogConfirmTv.setText(getString(R.string.OK));
        leaveMessageTv.setText(getString(R.string.Thedatawillbenotsavedareyousuretoleave));
        dialogCancelTv.setOnClickListener(this);
        dialogConfirmTv.setOnClickListener(this);
    }


    /**
     * Searches moduleNames for an exact match. On a hit at index i it fills the title, icon and
     * screen from the parallel lists and sets the entityType field. Example: a name equal to
     * moduleNames[4] gives the Experience title, ExperienceActivity and entityType 7. With no
     * match it returns a row with a null title and screen and leaves entityType unchanged.
     */
    public Resumecontent findModuleContent(String name) {
        Resumecontent content = new Resumecontent(null, 0, 0, null);
        boolean needBreak = false;
        for (int i = 0; i < moduleNames.length; i++) {
            needBreak = false;
            if (name.equals(moduleNames[i])) {
                content.setItemName(titles.get(i));
                content.setItemPng(icons.get(i));
                content.setActivityClass(activityClasses.get(i));
                needBreak = true;
                entityType = entityTypes.get(i);
            } else {
                needBreak = false;
            }
            // Stops at the first match, so a name listed twice takes its first index.
            if (needBreak) {
                break;
            }
        }
        return content;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ((extras != null||isNew)&&needRefresh){
            buildContentList();
            loadDraftContents();
            adapter.notifyDataSetChanged();
            needRefresh=false;
        }
    }

    @Override
    public void onClick(View view) {
        // Routes the toolbar icons and the buttons of both dialogs.
        switch (view.getId()){
            case R.id.save_tv:
                saveResume();
                break;
            case R.id.cancel_tv:
                onCancel();
                break;
            case R.id.orderitem_iv:
                // Set before leaving so onResume rebuilds the list on return. The sort screen gets
                // extras, which holds ZPK in both modes.
                needRefresh=true;
                openActivity(SortActivity.class,extras);
                overridePendingTransition(R.anim.default_anim_in,R.anim.default_anim_first);
                break;
            case R.id.addmodule_iv:
                // Same refresh rule for the add-module screen.
                needRefresh=true;
                openActivity(AddModuleActivity.class,extras);
                overridePendingTransition(R.anim.default_anim_in,R.anim.default_anim_first);
                break;
            case R.id.dialogok_tv:
                errorDialog.dismiss();
                break;
            case R.id.dialogCancel_tv:
                confirmDialog.dismiss();
                break;
            case R.id.dialogConfirm_tv:
                // Leaving a new resume ends the transaction opened in initFormatters without
                // setTransactionSuccessful, unlike saveResume.
                dbHelper.endTransaction();
                finish();
                break;
            case R.id.copyfile_iv:
                // The copy action works only in edit mode. The dialog starts with the current name
                // plus a copy suffix, with the cursor at the end.
                if (isEditing){
                    dialogInput.setText(currentResume.getZRESUMENAME()+" - "+getString(R.string.copy));
                    dialogInput.setSelection(dialogInput.getText().length());
                    SystemUtils.setDialogSize(restoreDialog,this,0.7,0.2,Gravity.CENTER);
                    // Focus and keyboard wait 200 ms after the dialog is sized.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SystemUtils.focusAndShowKeyboard(AddResumeActivity.this,dialogInput);
                        }
                    },200);

                }

        }
    }

    /**
     * Refuses a null or empty name with the error dialog. Otherwise it writes the resume row,
     * exports a new PDF when needed, and adds a default cover letter where the order-1000 module
     * has no parents. It then commits the open transaction and finishes; finish itself waits for
     * any export.
     */
    private void saveResume(){
        if (resumeName!=null&& !resumeName.isEmpty()) {
            // Existing resume: a rename blocks finish and forces a new PDF. Constants.IsChange
            // also triggers the export when it is already set on arrival.
            if (!isNew) {
                if (!currentResume.getZRESUMENAME().equals(resumeName)) {
                    enabled = false;
                    Constants.IsChange = true;
                }
                currentResume.setZRESUMENAME(resumeName);
                if (Constants.IsChange){
                    Constants.setRefreshFlag(true);
                    // The modified time is stamped only when something changed; the PDF keeps its
                    // stored file name.
                    currentResume.setZMODIFIEDTIME(dateTimeFormat.format(System.currentTimeMillis()));
                    Constants.IsChange=false;
                    fontSize=prefs.getInt("FONTSIZE",12);
                    lineSpace=prefs.getInt("LINESPACE",0);
                    applyStyle(currentResume.getZPDFSTYLE(),currentResume.getZ_PK(),currentResume.getZPDFNAME()+".pdf");
                }
                // The row is written whether or not anything changed.
                dbHelper.updateResume(currentResume);
            }else{
                // The row as the sections left it (BasicinfoActivity puts the photo name on it),
                // once a section was opened.
                if (currentResume != null) {
                    newResume = currentResume;
                }
                Constants.setRefreshFlag(true);
                // The new PDF is built from everything so far, so the edits count as saved.
                Constants.IsChange = false;
                // A new resume gets a random UUID as its PDF base name, so its file becomes that
                // UUID plus .pdf.
                String fileName= UUID.randomUUID().toString();
                newResume.setZRESUMENAME(resumeName);
                newResume.setZPDFNAME(fileName);
                newResume.setZCREATTIME(dateTimeFormat.format(System.currentTimeMillis()));
                dbHelper.updateResume(newResume);
                // Defaults when the preferences are unset: font size 12 and line spacing 0.
                // exportStyle's thread reads these fields.
                fontSize=prefs.getInt("FONTSIZE",12);
                lineSpace=prefs.getInt("LINESPACE",0);
                applyStyle(newResume.getZPDFSTYLE(),newResume.getZ_PK(),newResume.getZPDFNAME()+".pdf");
            }
            // Walks the moduleList loaded last, by buildContentList or loadDraftContents.
            for (ZTBALLMODULE module:moduleList){
                if (module.getZDISPLAYORDER()==1000){
                    List<ZTBPARENT> dataList = dbHelper.queryParents(module.getZ_PK());
                    LogUtils.log(className,"数据"+dataList.size());
                    if (dataList.size()==0){
                        defaultParentId = module.getZ_PK();
                        insertDefaultParent();
                    }
                }
            }
            // Commit the pending database changes
            // Skipped when no transaction is open, so setTransactionSuccessful is only called
            // inside one.
            if (dbHelper.inTransaction()) {
                dbHelper.setTransactionSuccessful();
                dbHelper.endTransaction();
            }
            finish();
        }else{
            // Empty name: nothing is written and the transaction stays open.
            SystemUtils.setDialogSize(errorDialog,this,0.8,0.3,Gravity.CENTER);
            dialogTitleTv.setText(getString(R.string.Note));
            dialogMessageTv.setText(getString(R.string.Resumenamecannotbeempty));
            dialogOkTv.setText(getString(R.string.OK));
        }
    }

    @Override
    public void finish() {
        if (enabled) {
            super.finish();
            if (animType != 1) {
                overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
            } else {
                overridePendingTransition(R.anim.leftin, R.anim.rightout);
            }
        }else {
            // Retry until the PDF export has finished
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            },200);
        }
    }

    @Override
    public void onItemClick(Class c, View view, int position) {
        if (c!=null) {
            needRefresh=true;
            Resumecontent content=resumeContents.get(position);
            // Existing resume: the data comes from resumeContents and is added to the shared
            // extras, which keeps ZPK and the values put there earlier.
            if (!isNew) {
                extras.putInt("moduleZ_PK", content.getzPK());
                extras.putInt("moduleZ_ENT", content.getzENT());
                extras.putString("itemName", content.getResourcesItemName());
                openActivity(c, extras);
            }
            else{
                // New resume: the data comes from draftContents at the same position, in a fresh
                // bundle with ZPK set from resumeId.
                Resumecontent draftContent=draftContents.get(position);
                Bundle bundle = new Bundle();
                bundle.putInt("ZPK", resumeId);
                bundle.putInt("moduleZ_PK", draftContent.getzPK());
                bundle.putInt("moduleZ_ENT", draftContent.getzENT());
                bundle.putString("itemName", draftContent.getResourcesItemName());
                LogUtils.log(className,draftContent.getResourcesItemName()+"|||执行");
                openActivity(c, bundle);
            }
            overridePendingTransition(R.anim.default_anim_in,R.anim.default_anim_first);
        } else if (position==0){
            itemRightEt=view.findViewById(R.id.itemright_et);
            // Touching the field moves the cursor to the end of its text. Returning false lets the
            // touch reach the field as usual.
            itemRightEt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(!TextUtils.isEmpty(itemRightEt.getText())){
                        itemRightEt.setSelection(itemRightEt.getText().length());
                    }
                    return false;
                }
            });
            // The keyboard is opened only when it is not already shown, with the cursor placed at
            // the end.
            if (!SystemUtils.isKeyboardShown(this)) {
                KeyboardUtils.showKeyboard(itemRightEt, this);
                if (!TextUtils.isEmpty(itemRightEt.getText())) {
                    itemRightEt.setSelection(itemRightEt.getText().length());
                }
                itemRightEt.setCursorVisible(true);
            }

        }

    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    /**
     * With saveTv invisible (opened with extras), leaving saves. A new resume asks first through
     * the leave dialog. Any exception from sizing that dialog is ignored.
     */
    private void onCancel() {
        if (saveTv.getVisibility()==View.INVISIBLE) {
            saveResume();
        } else {
            try {
                SystemUtils.setDialogSize(confirmDialog,this,0.7,0.2,Gravity.CENTER);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onTextEdited(String text) {
        resumeName=text;
        adapter.setHint(text);
    }

    /**
     * On API 21 and up, every layout pass of the window shows the name field's cursor while the
     * keyboard is up and hides it otherwise. Until the name row has been tapped, itemRightEt is
     * null and nothing changes.
     */
    private void setupKeyboardWatcher(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            final View decorView=getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r=new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    if (SystemUtils.isKeyboardShown(AddResumeActivity.this)){
                        if (itemRightEt!=null) {
                            itemRightEt.setCursorVisible(true);
                        }
                    }else{
                        if (itemRightEt!=null) {
                            itemRightEt.setCursorVisible(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Prepares the hidden template for a style from 0 to 6. It sets enabled to false and gathers
     * the parents of every shown module. It then shows only styleLayouts[style], fills its name
     * and contact views from the first basic-info parent (entity type 4) and arms the export.
     * Example: style 2 shows style3Layout, hides the other six and exports with
     * exportTemplateThree.
     */
    public void applyStyle(int style,int resumePk,String fileName){
        // A language setting of 4 or 7 puts the last name first; any other value puts the first
        // name first.
        int language=prefs.getInt("Language", 0);
        enabled=false;
        List<ZTBALLMODULE> allmoduleList = dbHelper.queryModules(resumePk);
        List<ZTBPARENT> parentList=new ArrayList<>();
        for (int i=0;i< allmoduleList.size();i++){
            // Modules with display order 0 and hidden modules add no parents.
            if (allmoduleList.get(i).getZDISPLAYORDER()!=0 && allmoduleList.get(i).getZHIDDEN()!=1) {//如果没被隐藏就查查他有没有parent
                parentList.addAll(dbHelper.queryParents(allmoduleList.get(i).getZ_PK()));
            }
        }

        // isHiddenName turns true when the order-1000 module has a parent with ZENABLE 1. That
        // parent is only in parentList if the module itself is shown.
        boolean isHiddenName=false;
        for (int i = 0; i < allmoduleList.size(); i++) {
            if (allmoduleList.get(i).getZDISPLAYORDER()==1000) {//如果找到了1000模块，就在parentlist中找他是不是被隐藏名字了
                for (int j=0;j<parentList.size();j++){
                    if (parentList.get(j).getZREL_ALLMODULE()== allmoduleList.get(i).getZ_PK()){
                        if (parentList.get(j).getZENABLE()==1){//如果有parent的模块是他，并且ENABLE为1就隐藏
                            isHiddenName=true;
                            break;
                        }
                    }
                }
            }
        }

        // Each branch shows its own layout, hides the rest, then fills views from the first
        // entity-4 parent only and stops there.
        if (style==0) {
            for (int i=0;i<styleLayouts.size();i++){
                if (i==style){
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                }else{
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }
            for (int i=0;i<parentList.size();i++){
                if (parentList.get(i).getZ_ENT()==4){
                    if (language==4||language==7) {
                        style1NameTv.setText(parentList.get(i).getZLASTNAME() + " " + parentList.get(i).getZFIRSTNAME());
                    }else{
                        style1NameTv.setText(parentList.get(i).getZFIRSTNAME() + " " + parentList.get(i).getZLASTNAME());
                    }
                    bindAddress(parentList.get(i),style1BasicTv);
                    break;
                }
            }
            if (isHiddenName){
                style1NameTv.setVisibility(View.GONE);
            }
        }else if (style==1){
            for (int i=0;i<styleLayouts.size();i++){
                if (i==style){
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                }else{
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            for (int i=0;i<parentList.size();i++){
                if (parentList.get(i).getZ_ENT()==4){
                    if (language==4||language==7) {
                        style2NameTv.setText(parentList.get(i).getZLASTNAME() + " " + parentList.get(i).getZFIRSTNAME());
                    }else{
                        style2NameTv.setText(parentList.get(i).getZFIRSTNAME() + " " + parentList.get(i).getZLASTNAME());
                    }
                    bindAddress(parentList.get(i),style2BasicTv);
                    break;
                }
            }
            if (isHiddenName){
                style2NameTv.setVisibility(View.GONE);
            }
        }else if (style==2) {
            for (int i=0;i<styleLayouts.size();i++){
                if (i==style){
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                }else{
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            for (int i=0;i<parentList.size();i++){
                if (parentList.get(i).getZ_ENT()==4){
                    if (language==4||language==7) {
                        style3NameTv.setText(parentList.get(i).getZLASTNAME() + " " + parentList.get(i).getZFIRSTNAME());
                    }else{
                        style3NameTv.setText(parentList.get(i).getZFIRSTNAME() + " " + parentList.get(i).getZLASTNAME());
                    }
                    bindAddress(parentList.get(i),style3BasicTv);
                    break;
                }
            }
        }else if (style==3) {
            for (int i=0;i<styleLayouts.size();i++){
                if (i==style){
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                }else{
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            for (int i=0;i<parentList.size();i++){
                if (parentList.get(i).getZ_ENT()==4){
                    if (language==4||language==7) {
                        style4NameTv.setText(parentList.get(i).getZLASTNAME() + " " + parentList.get(i).getZFIRSTNAME());
                    }else{
                        style4NameTv.setText(parentList.get(i).getZFIRSTNAME() + " " + parentList.get(i).getZLASTNAME());
                    }
                    bindAddress(parentList.get(i),style4BasicTv);
                    break;
                }
            }
        }else if (style==4) {
            for (int i=0;i<styleLayouts.size();i++){
                if (i==style){
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                }else{
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            // Style 4 also loads the photo file named by ZPHOTO plus .jpg into its image view.
            for (int i=0;i<parentList.size();i++){
                if (parentList.get(i).getZ_ENT()==4){
                    if (language==4||language==7) {
                        style5NameTv.setText(parentList.get(i).getZLASTNAME() + " " + parentList.get(i).getZFIRSTNAME());
                    }else{
                        style5NameTv.setText(parentList.get(i).getZFIRSTNAME() + " " + parentList.get(i).getZLASTNAME());
                    }
                    bindAddress(parentList.get(i),style5BasicTv);
                    if (parentList.get(i).getZPHOTO()!=null){
                        style5BasicIv.setImageBitmap(ImageUtils.getInstance().loadScaledBitmap(this,parentList.get(i).getZPHOTO()+".jpg"));
                    }
                    break;
                }
            }
            if (isHiddenName){
                style5NameTv.setVisibility(View.GONE);
            }
        }else if (style==5) {
            for (int i=0;i<styleLayouts.size();i++){
                if (i==style){
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                }else{
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            for (int i=0;i<parentList.size();i++){
                if (parentList.get(i).getZ_ENT()==4){
                    if (language==4||language==7) {
                        style6NameTv.setText(parentList.get(i).getZLASTNAME() + " " + parentList.get(i).getZFIRSTNAME());
                    }else{
                        style6NameTv.setText(parentList.get(i).getZFIRSTNAME() + " " + parentList.get(i).getZLASTNAME());
                    }
                    bindAddress(parentList.get(i),style6BasicTv);
                    break;
                }
            }
            if (isHiddenName){
                style6NameTv.setVisibility(View.GONE);
            }
        }else if (style==6) {
            for (int i=0;i<styleLayouts.size();i++){
                if (i==style){
                    styleLayouts.get(i).setVisibility(View.VISIBLE);
                }else{
                    styleLayouts.get(i).setVisibility(View.GONE);
                }
            }

            for (int i=0;i<parentList.size();i++){
                if (parentList.get(i).getZ_ENT()==4){
                    if (language==4||language==7) {
                        style7NameTv.setText(parentList.get(i).getZLASTNAME() + " " + parentList.get(i).getZFIRSTNAME());
                    }else{
                        style7NameTv.setText(parentList.get(i).getZFIRSTNAME() + " " + parentList.get(i).getZLASTNAME());
                    }
                    // Style 6 fills separate contact views. Address and apartment are joined as
                    // stored, or whichever one is set is used. Fax, phone and email are set only
                    // when not null, so a null field leaves the view's text unchanged.
                    if (parentList.get(i).getZADDRESS()!=null&&parentList.get(i).getZAPT()!=null){
                        style7MapTv.setText(parentList.get(i).getZADDRESS()+parentList.get(i).getZAPT());
                    }else if(parentList.get(i).getZADDRESS()!=null&&parentList.get(i).getZAPT()==null){
                        style7MapTv.setText(parentList.get(i).getZADDRESS());
                    }else if(parentList.get(i).getZADDRESS()==null&&parentList.get(i).getZAPT()!=null){
                        style7MapTv.setText(parentList.get(i).getZAPT());
                    }
                    if (parentList.get(i).getZFAX()!=null) {
                        style7FaxTv.setText(parentList.get(i).getZFAX());
                    }
                    if (parentList.get(i).getZPHOTONO()!=null) {
                        style7PhoneTv.setText(parentList.get(i).getZPHOTONO());
                    }
                    if (parentList.get(i).getZEMAIL()!=null) {
                        style7EmailTv.setText(parentList.get(i).getZEMAIL());
                    }
                    if (parentList.get(i).getZPHOTO()!=null){
                        style7BasicIv.setImageBitmap(ImageUtils.getInstance().loadScaledBitmap(this,parentList.get(i).getZPHOTO()+".jpg"));
                    }
                    break;
                }
            }
        }
        // exportStyle only builds the listener; nothing exports until it is attached below.
        exportStyle(style,fileName,parentList,allmoduleList);
        // The callback is set through a static method on ResumeExporter and dismisses
        // progressDialog when the export ends.
        ResumeExporter.setCallback(new ResumeExporter.ExportCallback() {
            @Override
            public void onFinished() {
                // The listener is removed here too, in case it is still attached, and setting
                // enabled lets the pending finish() go through.
                pdfLayout.getViewTreeObserver().removeOnGlobalLayoutListener(exportLayoutListener);//移除监听
                enabled=true;
                progressDialog.dismiss();
            }
        });
        // The listener is added only after the chosen layout has been made visible and the
        // callback set, so the export starts on the next layout pass with the filled-in views
        // measured. The listener removes itself on that pass, so one export thread starts.
        pdfLayout.getViewTreeObserver().addOnGlobalLayoutListener(exportLayoutListener);
        // Text of the same height lays nothing out again, so a layout pass is asked for here.
        pdfLayout.requestLayout();
    }

    /**
     * Builds the one-shot layout listener that runs the export. On its first layout pass it starts
     * a thread that hands pdfLayout, the parents, the modules, fontSize, lineSpace and fileName to
     * the template method for the given style.
     */
    public void exportStyle(final int style, final String fileName, final List<ZTBPARENT> parents, final List<ZTBALLMODULE> modules){
        exportLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pdfLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Styles 0 and 4 both use exportTemplateOne, and styles 1 and 5 use
                        // exportTemplateTwo, each with its own layout made visible. Style 6 uses
                        // exportTemplateFive.
                        if (style==0) {
                            ResumeExporter.exportTemplateOne(pdfLayout,getBaseContext(),parents,modules,fontSize,lineSpace,fileName);
                        }else if (style==1){
                            ResumeExporter.exportTemplateTwo(pdfLayout,getBaseContext(),parents,modules,fontSize,lineSpace,fileName);
                        }else if (style==2){
                            ResumeExporter.exportTemplateThree(pdfLayout,getBaseContext(),parents,modules,fontSize,lineSpace,fileName);
                        }else if (style==3){
                            ResumeExporter.exportTemplateFour(pdfLayout,getBaseContext(),parents,modules,fontSize,lineSpace,fileName);
                        }else if (style==4){
                            ResumeExporter.exportTemplateOne(pdfLayout,getBaseContext(),parents,modules,fontSize,lineSpace,fileName);
                        }else if (style==5){
                            ResumeExporter.exportTemplateTwo(pdfLayout,getBaseContext(),parents,modules,fontSize,lineSpace,fileName);
                        }else if (style==6){
                            ResumeExporter.exportTemplateFive(pdfLayout,getBaseContext(),parents,modules,fontSize,lineSpace,fileName);
                        }
                    }
                }).start();
            }
        };
    }

}
