/*
 * Edits or adds one language entry of a resume module: a name typed in a field and a proficiency
 * chosen on a wheel in a bottom popup. initViews builds the popup and the note dialog;
 * initFormatters then reads the module keys from the extras and, through loadCurrentItem, fills
 * the fields and takes a snapshot. save writes the row through dbHelper, updating when itemPk is
 * nonzero and inserting otherwise, and sets Constants.IsChange when the name or proficiency
 * differs from the snapshot.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.graphics.Rect;
import android.os.Bundle;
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
import com.velrevio.quickresume.utils.KeyboardUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.List;

import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;

/**
 * 加入语言
 *
 */
public class AddLanguageActivity extends BaseActivity implements View.OnClickListener {


    TextView titleView;
    TextView cancelView;
    TextView saveView;
    private LinearLayout rootLayout;
    TextView proficiencyView;
    TextView dialogTitleView;
    TextView dialogMessageView;
    TextView dialogOkView;
    EditText languageEdit;
    private LinearLayout languageLayout;
    private LinearLayout proficiencyLayout;
    LoopView proficiencyPicker;
    /**
     * Display labels for the wheel; index 0 is the Proficiency heading string.
     */
    List<String> proficiencyItems;

    ImageView pickerDoneView;
    PopupWindow popupWindow;
    Bundle extras;
    View pickerView, errorDialogView;
    /**
     * Stored proficiency values from resources, matched to proficiencyItems by position;
     * selectedIndex links the two.
     */
    String[] proficiencyArray;
    int itemPk;
    int modulePk;
    int moduleEnt;

    AlertDialog dialog;
    /**
     * Starts at 0, so a row saved without moving the wheel gets proficiencyArray[0].
     */
    int selectedIndex;
    List<ZTBPARENT> moduleItems;
    ZTBPARENT currentItem;
    StringBuilder initialSnapshot;
    StringBuilder currentSnapshot;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.addlanguagelayout;
    }


    @Override
    protected void initViews() {
        super.initViews();
        titleView = findViewById(R.id.title_tv);
        titleView.setSelected(true);
        cancelView = findViewById(R.id.cancel_tv);
        saveView = findViewById(R.id.save_tv);
        rootLayout = findViewById(R.id.root_llayout);
        proficiencyView = findViewById(R.id.proficiency_tv);
        languageEdit = findViewById(R.id.language_et);
        languageLayout = findViewById(R.id.language_llayout);
        proficiencyLayout = findViewById(R.id.proficiency_llayouy);
        proficiencyLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        // setupPicker creates popupWindow, which setupKeyboardListener receives, so it has to run
        // first.
        setupPicker();
        setupErrorDialog();
        setupKeyboardListener(this, popupWindow, new EditText[]{languageEdit});
    }

    /**
     * 加载dialog
     */
    private void setupPicker() {
        pickerView = LayoutInflater.from(this).inflate(R.layout.addlanguagepoplayout, null);
        pickerDoneView = pickerView.findViewById(R.id.pickerdone_iv);
        pickerDoneView.setOnClickListener(this);
        proficiencyItems = new ArrayList<>();
        // The order here has to match R.array.proficiencyArray, since a stored value is found by
        // its position in that array and shown from the same position in this list.
        proficiencyItems.add(getString(R.string.Proficiency));
        proficiencyItems.add(getString(R.string.Elementaryproficiency));
        proficiencyItems.add(getString(R.string.Limitedworkingproficiency));
        proficiencyItems.add(getString(R.string.Professionalworkingproficiency));
        proficiencyItems.add(getString(R.string.Fullprofessionalproficiency));
        proficiencyItems.add(getString(R.string.Nativeorbilingualproficiency));
        proficiencyPicker = pickerView.findViewById(R.id.languagepop_lv);
        proficiencyPicker.setItems(proficiencyItems);
        proficiencyPicker.setNotLoop();
        proficiencyPicker.setTextSize(15);
        popupWindow = new PopupWindow(pickerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        // Each wheel stop updates both the shown label and selectedIndex, which save uses to pick
        // the stored value.
        proficiencyPicker.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                proficiencyView.setText(proficiencyItems.get(index));
                selectedIndex = index;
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
        dialog = new AlertDialog.Builder(AddLanguageActivity.this, R.style.dialog).setView(errorDialogView).setCancelable(false).create();
        dialogOkView.setOnClickListener(this);
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();
        // Loaded before loadCurrentItem, which matches the stored proficiency against it.
        proficiencyArray = getResources().getStringArray(R.array.proficiencyArray);
        extras = getIntent().getExtras();
        if (extras != null) {
            itemPk = extras.getInt("educationZPK");
            modulePk = extras.getInt("moduleZ_PK");
            moduleEnt = extras.getInt("moduleZ_ENT");
            if (extras.getInt("editModule") == 1) {
                titleView.setText(getString(R.string.EditLanguage));
            } else
                titleView.setText(getString(R.string.AddLanguage));
            loadCurrentItem();
        }
    }

    private void loadCurrentItem() {
        // Scans the module's rows for the one whose Z_PK equals itemPk; without a match
        // currentItem stays null and the fields stay empty.
        moduleItems = dbHelper.queryParentsByModuleAndEnt(moduleEnt, modulePk);
        for (int i = 0; i < moduleItems.size(); i++) {
            if (moduleItems.get(i).getZ_PK() == itemPk) {
                currentItem = moduleItems.get(i);
                break;
            }
        }
        if (currentItem != null) {
            languageEdit.setText(currentItem.getZLANGUAGENAME());
            for (int i = 0; i < proficiencyArray.length; i++) {
                // Example: a stored value equal to the fourth array entry gives index 3, so the
                // label shows Professionalworkingproficiency and the wheel starts there; a value
                // not in the array leaves the label empty and selectedIndex at 0.
                if (currentItem.getZPROFICIENCY().equals(proficiencyArray[i])) {
                    proficiencyView.setText(proficiencyItems.get(i));
                    proficiencyPicker.setInitPosition(i);
                    selectedIndex = i;
                    break;
                }
            }
        }
        // Taken only here, after the fields are filled, so it reflects the row as loaded.
        takeSnapshot();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_tv:
                finish();
                break;
            case R.id.dialogok_tv:
                dialog.dismiss();
                break;
            case R.id.language_llayout:
                KeyboardUtils.showKeyboard(languageEdit, this);
                break;
            case R.id.pickerdone_iv:
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.proficiency_llayouy:
                // Hides the keyboard and the cursor before showing the wheel popup at the bottom
                // of the screen.
                if (isKeyboardShown()) {
                    SystemUtils.toggleKeyboard(this);
                }
                languageEdit.setCursorVisible(false);
                popupWindow.showAtLocation(proficiencyView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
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
        if (languageEdit.getText().toString().isEmpty()) {
            SystemUtils.setDialogSize(dialog, this, 0.8, 0.3, Gravity.CENTER);
            dialogTitleView.setText(getString(R.string.Note));
            dialogMessageView.setText(getString(R.string.Languagenamecannotbeempty));
            dialogOkView.setText(getString(R.string.OK));
        } else {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // Nonzero itemPk means edit: the loaded currentItem is changed in place and written
            // with updateParentLanguage.
            if (itemPk != 0) {
                currentItem.setZLANGUAGENAME(languageEdit.getText().toString());
                currentItem.setZPROFICIENCY(proficiencyArray[selectedIndex]);
                dbHelper.updateParentLanguage(currentItem);
            } else {
                if (currentItem == null)
                    currentItem = new ZTBPARENT();
                try {
                    // New rows take the first listed row's display order plus one, e.g. 2 gives 3;
                    // with no rows, or no list, the exception path uses 0.
                    currentItem.setZDISPLAYORDER(moduleItems.get(0).getZDISPLAYORDER() + 1);//编号
                } catch (Exception e) {
                    currentItem.setZDISPLAYORDER(0);
                }
                currentItem.setZREL_ALLMODULE(modulePk);
                currentItem.setZ_ENT(moduleEnt);
                currentItem.setZLANGUAGENAME(languageEdit.getText().toString());
                currentItem.setZPROFICIENCY(proficiencyArray[selectedIndex]);
                dbHelper.insertParentLanguage(currentItem);
            }
            // Runs after the fields are set and before finish, so the comparison sees the saved
            // values.
            checkChanged();
            finish();
        }
    }

    private boolean isKeyboardShown() {
        int totalHeight = getWindow().getDecorView().getHeight();
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Treats the keyboard as open when the visible frame ends above two thirds of the decor
        // view's height: with height 1800 the limit is 1200, so a visible bottom of 1000 counts as
        // shown and 1800 does not.
        return totalHeight * 2 / 3 > rect.bottom;
    }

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

    private void takeSnapshot() {
        initialSnapshot = new StringBuilder();
        currentSnapshot = new StringBuilder();
        initialSnapshot.delete(0, initialSnapshot.length());
        // Concatenates name and proficiency; with no loaded row it stays empty, so any saved
        // language counts as a change.
        if (currentItem != null) {
            initialSnapshot.append(currentItem.getZLANGUAGENAME() + currentItem.getZPROFICIENCY());
        }
    }

    private void checkChanged() {
        currentSnapshot.delete(0, currentSnapshot.length());
        currentSnapshot.append(currentItem.getZLANGUAGENAME() + currentItem.getZPROFICIENCY());
        // Only ever sets IsChange to true; an unchanged save leaves the flag as it was.
        if (!currentSnapshot.toString().equals(initialSnapshot.toString())) {
            Constants.IsChange = true;
        }
    }
}
