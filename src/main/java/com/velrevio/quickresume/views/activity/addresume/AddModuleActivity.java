/*
 * Lets the user add a custom module to one resume. A grid of 20 icons picks the module's image, an
 * edit box gives its name, and Save inserts a ZTBALLMODULE row through dbHelper. initFormatters
 * builds the grid and loads the icon names. When the intent carries extras, it also loads the
 * resume id and that resume's current modules, then builds the error dialog. The grid position
 * indexes both the drawable array and the imgArray names, so the preview icon and the stored image
 * name stay in step. A Handler marks the first icon after layout, and onDestroy clears it.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.ZTBALLMODULE;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.KeyboardUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddModuleActivity extends BaseActivity implements OnClickListener {

    GridView moduleGrid;
    /**
     * One map per icon, holding the single key "img" with a drawable id; SimpleAdapter binds that
     * key into module_iv.
     */
    List<Map<String, Object>> gridItems;
    ImageView selectedIcon;
    ImageView rightIcon;
    Bundle extras;

    /**
     * Z_PK of the resume the new module belongs to, read from the "ZPK" extra; it stays 0 when the
     * intent has no extras.
     */
    int resumeId;
    List<ZTBRESUME> resumes;
    /**
     * Existing modules of the resume; saveModule uses its size for the new module's display order
     * and number.
     */
    List<ZTBALLMODULE> modules;

    ZTBRESUME resume;
    TextView titleView;

    TextView cancelView;
    TextView saveView;

    TextView dialogTitleView;
    TextView dialogMessageView;
    TextView dialogOkView;

    LinearLayout nameLayout;
    EditText nameEdit;

    String[] iconNames;
    /**
     * Stored as the module's ZIMAGE; it starts at the first name to match the icon preselected in
     * initGrid.
     */
    String selectedIconName;

    View errorDialogView;
    AlertDialog errorDialog;
    Handler selectionHandler = new Handler();

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView = findViewById(R.id.title_tv);
        titleView.setSelected(true);
        moduleGrid = findViewById(R.id.module_gv);
        rightIcon = findViewById(R.id.iconright_iv);

        cancelView = findViewById(R.id.cancel_tv);
        saveView = findViewById(R.id.save_tv);

        nameEdit = findViewById(R.id.name_et);
        nameLayout = findViewById(R.id.name_llayout);

        cancelView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.addmodulelayout;
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();

        // initGrid runs before iconNames is assigned, which works because the tap listener reads
        // iconNames only later, when an icon is tapped.
        initGrid();
        iconNames = getResources().getStringArray(R.array.imgArray);
        selectedIconName = iconNames[0];
        extras = getIntent().getExtras();
        if (extras != null) {
            resumeId = extras.getInt("ZPK");
            loadModules();
        }
        initDialog();
    }

    /**
     * Scans every resume for the one whose Z_PK equals resumeId and keeps it in resume, which
     * stays null if none matches. The module list is queried by resumeId either way.
     */
    private void loadModules() {
        resumes = dbHelper.queryResumes();
        for(int i = 0; i < resumes.size(); i++) {
            if(resumes.get(i).getZ_PK() == resumeId) {
                resume = resumes.get(i);
                break;
            }
        }
        modules = dbHelper.queryModules(resumeId);
    }

    /**
     * Builds the error dialog once from errordialoglayout. Because setCancelable(false) stops back
     * presses and outside touches from closing it, the OK label handled in onClick is what
     * dismisses it.
     */
    private void initDialog() {
        errorDialogView = this.getLayoutInflater().inflate(
                R.layout.errordialoglayout, null);
        dialogTitleView = errorDialogView
                .findViewById(R.id.dialogtitle_tv);
        dialogMessageView = errorDialogView
                .findViewById(R.id.dialogessage_tv);
        dialogOkView = errorDialogView
                .findViewById(R.id.dialogok_tv);
        errorDialog = new AlertDialog.Builder(this,
                R.style.dialog)
                .setView(errorDialogView).setCancelable(false)
                .create();
        dialogOkView.setOnClickListener(this);
    }

    private void initGrid() {
        // Twenty drawables in grid order. Entry i must correspond to entry i of imgArray, and
        // imgArray needs at least 20 entries so that every tapped position can index it.
        final int[] iconIds = new int[] {R.drawable.icon_basicinfo2x,
                R.drawable.icon_education2x,
                R.drawable.icon_skills2x,
                R.drawable.icon_profile2x,
                R.drawable.icon_organizations2x,
                R.drawable.icon_interests2x,
                R.drawable.icon_experience2x,
                R.drawable.icon_references2x,
                R.drawable.icon_awards2x,
                R.drawable.icon_summary2x,
                R.drawable.icon_projects2x,
                R.drawable.icon_other2x,
                R.drawable.icon_publications2x,
                R.drawable.icon_courses2x,
                R.drawable.icon_testscores2x,
                R.drawable.icon_patents2x,
                R.drawable.icon_volunteeringcauses2x,
                R.drawable.icon_certifications2x,
                R.drawable.icon_jobobjective2x,
                R.drawable.icon_languages2x
        };
        gridItems = new ArrayList<Map<String, Object>>();
        for(int i = 0; i < iconIds.length; i++) {
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("img", iconIds[i]);
            gridItems.add(map);
        }
        SimpleAdapter gridAdapter = new SimpleAdapter(this, gridItems,
                R.layout.addmodulegriditem, new String [] {"img"},
                new int[] {R.id.module_iv});
        moduleGrid.setAdapter(gridAdapter);

        rightIcon.setImageResource(iconIds[0]);

        // Mark the first icon as selected once the grid has laid out its children
        selectionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                 // getChildAt(0) returns null if the grid has no laid-out child when the 200 ms
                 // delay ends; in that case no marker is shown.
                 View view = moduleGrid.getChildAt(0);
                if (view != null) {
                    selectedIcon = view.findViewById(R.id.moduleselect_iv);
                    selectedIcon.setVisibility(View.VISIBLE);
                }
            }
        }, 200);

        moduleGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Hides the marker on every child on screen (the grid holds views only for those)
                // before showing it on the tapped one, so only one icon appears selected.
                for(int i = 0; i < moduleGrid.getChildCount(); i++) {
                    View child = moduleGrid.getChildAt(i);
                    selectedIcon = child.findViewById(R.id.moduleselect_iv);
                    selectedIcon.setVisibility(View.INVISIBLE);
                }
                selectedIcon = view.findViewById(R.id.moduleselect_iv);
                selectedIcon.setVisibility(View.VISIBLE);
                // Preview and stored name come from the same position. For example, a tap on
                // position 2 shows icon_skills2x and keeps iconNames[2] for saveModule.
                rightIcon.setImageResource(iconIds[position]);
                selectedIconName = iconNames[position];
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_anim_first,
                R.anim.default_anim_out);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_tv:
                finish();
                break;
            case R.id.save_tv:
                // TextUtils.isEmpty only tests for null or length 0, so a name made of spaces such
                // as "  " passes and is saved.
                if (!TextUtils.isEmpty(nameEdit.getText().toString())) {
                    saveModule();
                } else {
                    // Passes the dialog to SystemUtils.setDialogSize with factors 0.8 and 0.3 and
                    // centre gravity, then fills its texts. The message is the cannotbeempty
                    // format with the ModuleName string as its argument.
                    SystemUtils.setDialogSize(errorDialog, this, 0.8, 0.3, Gravity.CENTER);
                    dialogTitleView.setText(getString(R.string.Note));
                    dialogMessageView.setText(String.format(getString(R.string.cannotbeempty), getString(R.string.ModuleName)));
                    dialogOkView.setText(getString(R.string.OK));
                }
                break;
            case R.id.name_llayout:
                KeyboardUtils.showKeyboard(nameEdit, this);
                break;
            case R.id.dialogok_tv:
                errorDialog.dismiss();
                break;
            default:
                break;
        }
    }

    private void saveModule() {
        // Raises the shared change flag before inserting. ZDISPLAYORDER is one less than the
        // module count and ZNO equals it: with 6 existing modules, the new one gets display order
        // 5 and number 6.
        Constants.IsChange = true;
        ZTBALLMODULE module = new ZTBALLMODULE();

        module.setZDIY(1);
        module.setZHIDDEN(0);
        module.setZDISPLAYORDER(modules.size() - 1);
        module.setZNO(modules.size());
        module.setZREL_RESUME(resumeId);
        module.setZCONTROLLERNAME("ListiPhone");
        module.setZIMAGE(selectedIconName);
        module.setZNAME(nameEdit.getText().toString());
        dbHelper.insertModule(module);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending first-item selection so it cannot run against the grid after the
        // activity is destroyed.
        selectionHandler.removeCallbacksAndMessages(null);
    }
}
