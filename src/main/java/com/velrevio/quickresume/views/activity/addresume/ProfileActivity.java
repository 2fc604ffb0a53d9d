/*
 * Shows a single text editor for one resume item and, on leaving, either saves the text to the
 * database, hands it to another screen, or just closes. initFormatters reads the intent extras,
 * picks the title by matching itemName against the itemName array, and calls loadEntries to find
 * the stored row before filling the editor. finish decides whether to save from the saveRequested
 * flag, which Done, Save and Back change. For items at indexes 5 and 9, an empty text fills the
 * error dialog instead of closing. Every save ends in markIfChanged, which compares the text with
 * the baseline recorded at start.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.KeyboardUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    TextView doneTextView;
    TextView saveTextView;
    TextView titleTextView;
    EditText contentEditText;
    LinearLayout rootLayout;
    /**
     * Stays true only when itemName matches an entry of the itemName array; otherwise the text is
     * handed to another activity instead of being stored here.
     */
    boolean isNewItem = true;
    int modulePk, entryPk, moduleEnt, itemIndex;
    String[] itemNames;
    String itemName;
    String description;
    Bundle extras;
    boolean saveRequested;
    ZTBPARENT currentEntry;
    List<ZTBPARENT> entrys;
    List<String> titles;
    String itemTitle;

    TextView dialogTitleTextView;
    TextView dialogMessageTextView;
    TextView dialogOkTextView;
    View dialogView;
    AlertDialog errorDialog;

    StringBuilder originalText, currentText;

    @Override
    protected void initFormatters(){
        super.initFormatters();

        // extras must be set before initItemTitles, which reads the editModule flag from it.
        extras = getIntent().getExtras();
        initItemTitles();

        if (extras != null) {
            entryPk = extras.getInt("educationZPK");
            modulePk = extras.getInt("moduleZ_PK");
            moduleEnt = extras.getInt("moduleZ_ENT");
            itemName = extras.getString("itemName");
            description = extras.getString("descriptionString");

            // itemName is dereferenced, so the extras must carry it. On a match at index i the
            // title is titles[i]. If the last index is reached with no match, the item counts as a
            // custom one and its own name becomes the title.
            for (int i = 0; i < itemNames.length; i++) {
                if (itemName.equals(itemNames[i])) {
                    titleTextView.setText(titles.get(i));
                    itemTitle = titles.get(i);
                    break;
                } else {
                    if (i == itemNames.length - 1) {
                        isNewItem = false;
                        titleTextView.setText(itemName);
                        itemTitle = itemName;
                    }
                }
            }

            // Indexes 5 and 9 line up with the skill and interest titles. These items start with
            // saveRequested true, so Done (shown as Cancel) or Back flips it to false and closes
            // without saving. For every other item, Done or Back flips false to true and saves.
            if (itemName.equals(itemNames[5])||itemName.equals(itemNames[9])){
                saveTextView.setVisibility(View.VISIBLE);
                doneTextView.setText(getString(R.string.Cancel));
                saveRequested = true;
            }

            // Must run before choosing the initial text, because it sets currentEntry and may
            // replace entryPk.
            loadEntries();
            // A new item with no key starts empty. Otherwise the passed description wins over the
            // stored string, and the cursor is put at the end of the text.
            if (isNewItem && entryPk == 0) {
                contentEditText.setText("");
            } else if (description != null) {
                contentEditText.setText(description);
                contentEditText.setSelection(description.length());
            } else if (currentEntry != null) {
                contentEditText.setText(currentEntry.getZSTRING());
                if (currentEntry.getZSTRING() != null && !currentEntry.getZSTRING().isEmpty()) {
                    contentEditText.setSelection(currentEntry.getZSTRING().length());
                }
            }
        }

        recordOriginalText();
    }

    private void initItemTitles(){
        // The titles are added in the same order as the itemName array, so one index picks both.
        // Only the skill (5) and interest (9) titles switch to their edit wording when editModule
        // is 1.
        itemNames = getResources().getStringArray(R.array.itemName);
        titles = new ArrayList<>();
        titles.add(getString(R.string.BasicInfo));
        titles.add(getString(R.string.Profile));
        titles.add(getString(R.string.JobObjective));
        titles.add(getString(R.string.AddEducation));
        titles.add(getString(R.string.AddExperience));

        if (extras != null && extras.getInt("editModule") == 1) {
            titles.add(getString(R.string.EditSkill));
        } else {
            titles.add(getString(R.string.AddSkill));
        }

        titles.add(getString(R.string.AddLanguage));
        titles.add(getString(R.string.AddAward));
        titles.add(getString(R.string.AddReference));

        if (extras != null && extras.getInt("editModule") == 1) {
            titles.add(getString(R.string.EditInterest));
        } else {
            titles.add(getString(R.string.AddInterest));
        }
    }

    @Override
    protected void initViews(){
        super.initViews();

        rootLayout = findViewById(R.id.profile_llayout);

        contentEditText = findViewById(R.id.profile_et);
        titleTextView = findViewById(R.id.title_tv);
        titleTextView.setSelected(true);

        saveTextView = findViewById(R.id.save_tv);

        doneTextView = findViewById(R.id.done_tv);

        doneTextView.setOnClickListener(this);
        saveTextView.setOnClickListener(this);
        rootLayout.setOnClickListener(this);

        KeyboardUtils.showKeyboard(contentEditText, this);

        initDialog();
    }

    private void initDialog() {
        dialogView = getLayoutInflater().inflate(R.layout.errordialoglayout, null);
        dialogTitleTextView = dialogView.findViewById(R.id.dialogtitle_tv);
        dialogMessageTextView = dialogView.findViewById(R.id.dialogessage_tv);
        dialogOkTextView = dialogView.findViewById(R.id.dialogok_tv);
        // The dialog cannot be cancelled, so only its OK view, handled in onClick, dismisses it.
        errorDialog = new AlertDialog.Builder(this, R.style.dialog)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        dialogOkTextView.setOnClickListener(this);
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void finish(){
        // The keyboard is hidden first in every branch, even when the activity stays open.
        KeyboardUtils.hideKeyboard(contentEditText, this);

        if (saveRequested) {
            // Skill and interest entries must not be saved empty
            if((itemNames[5].equals(itemName)||itemNames[9].equals(itemName))&&contentEditText.getText().toString().isEmpty()){
                SystemUtils.setDialogSize(errorDialog,this,0.8,0.3,Gravity.CENTER);
                dialogTitleTextView.setText(getString(R.string.Note));

                // Skill and interest titles use the generic word in the message. Any other title
                // is inserted as it stands.
                if (itemTitle.equals(getString(R.string.EditInterest))||itemTitle.equals(getString(R.string.AddInterest))){
                    dialogMessageTextView.setText(String.format(getString(R.string.cannotbeempty),getString(R.string.Interest)));
                }
                else if (itemTitle.equals(getString(R.string.EditSkill))||itemTitle.equals(getString(R.string.AddSkill))){
                    dialogMessageTextView.setText(String.format(getString(R.string.cannotbeempty),getString(R.string.Skill)));
                }else {
                    dialogMessageTextView.setText(String.format(getString(R.string.cannotbeempty),itemTitle));
                }
                dialogOkTextView.setText(getString(R.string.OK));
            }
            else {
                saveData();
                super.finish();
                overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
            }
        } else {
            super.finish();
            overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
        }
    }

    private void loadEntries() {
        // Chooses the entry whose Z_PK equals entryPk. If there is no match and exactly one
        // entry exists, that entry is used.
        entrys = dbHelper.queryParentsByModuleAndEnt(moduleEnt, modulePk);
        if (entrys.size() == 0) {
            itemIndex = 0;
        }

        for (int i = 0; i < entrys.size(); i++) {
            if (entrys.get(i).getZ_PK() == entryPk) {
                currentEntry = entrys.get(i);
                break;
            }
        }

        // Fallback example: entryPk 0, isNewItem true and a single stored entry with key 12 makes
        // that entry current even though no key matched.
        if (currentEntry == null && entrys.size() == 1 && (isNewItem || entryPk != 0)) {
            currentEntry = entrys.get(0);
        }

        // For items other than skill and interest, entryPk takes the found entry's key, so
        // saveData updates that row. In the example above, entryPk becomes 12 and the editor shows
        // the stored text. Skill and interest keep entryPk 0, so they start empty and saving
        // inserts a new row.
        if (currentEntry != null && !itemName.equals(itemNames[5]) && !itemName.equals(itemNames[9])) {
            entryPk = currentEntry.getZ_PK();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_tv:
                // Toggles rather than sets; see the note on the Save button setup in
                // initFormatters for how the start value decides save or cancel.
                saveRequested = !saveRequested;
                finish();
                break;
            case R.id.profile_llayout:
                KeyboardUtils.showKeyboard(contentEditText, this);
                break;
            case R.id.save_tv:
                saveRequested = true;
                finish();
                break;
            case R.id.dialogok_tv:
                errorDialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Flipping the flag before super.onBackPressed lets the finish call it triggers see the
        // new value, so Back acts like Done.
        saveRequested = !saveRequested;
        super.onBackPressed();
    }

    private void saveData() {
        if (extras != null) {
            if (entrys.size() > 0) {
                // Updates only when rows exist and entryPk is non-zero. It writes through
                // currentEntry's own key.
                if ((itemName.equals(itemNames[1]) || itemName.equals(itemNames[2]) || itemName.equals(itemNames[5]) || itemName.equals(itemNames[9])) && entryPk != 0) {
                    dbHelper.updateParentString(currentEntry.getZ_PK(), contentEditText.getText().toString());
                }
            }

            if (!isNewItem) {
                // Custom items pass the text to another screen through its static field, chosen by
                // entity type: 3 award, 6 education, 7 experience, 9 reference. Other types store
                // nothing.
                switch (moduleEnt) {
                    case 3:
                        AddAwardActivity.descriptionText = contentEditText.getText().toString();
                        break;
                    case 6:
                        EducationActivity.pendingDescription = contentEditText.getText().toString();
                        break;
                    case 7:
                        ExperienceActivity.description = contentEditText.getText().toString();
                        break;
                    case 9:
                        AddReferenceActivity.pendingComments = contentEditText.getText().toString();
                        break;
                        default:break;
                }
            } else {
                if (entryPk == 0 && (itemName.equals(itemNames[1]) || itemName.equals(itemNames[2]) || itemName.equals(itemNames[5]) || itemName.equals(itemNames[9]))) {
                    if (currentEntry == null) {
                        currentEntry = new ZTBPARENT();
                    }
                    currentEntry.setZ_ENT(moduleEnt);
                    currentEntry.setZREL_ALLMODULE(modulePk);
                    currentEntry.setZSTRING(contentEditText.getText().toString());
                    try {
                        // The new row goes after the first stored row's order: a first order of 4
                        // gives 5. With no rows, get(0) throws and the order falls back to 0.
                        currentEntry.setZDISPLAYORDER(entrys.get(0).getZDISPLAYORDER() + 1);
                    } catch (Exception e) {
                        currentEntry.setZDISPLAYORDER(0);
                    }

                    dbHelper.insertParent(currentEntry);
                }
            }

        }
        // Runs even when extras is null, so the change check happens on every save path.
        markIfChanged();
    }

    private void recordOriginalText() {
        originalText = new StringBuilder();
        currentText = new StringBuilder();
        originalText.delete(0, currentText.length());

        // Without a current entry the baseline stays empty, so any typed text counts as a change.
        if (currentEntry != null) {
            originalText.append(currentEntry.getZSTRING());
        }
    }

    private void markIfChanged() {
        // Only ever sets the flag to true; it never clears a change noted elsewhere.
        currentText.delete(0, currentText.length());
        currentText.append(contentEditText.getText().toString());

        if (!currentText.toString().equals(originalText.toString())) {
            Constants.IsChange = true;
        }
    }

    @Override
    protected BasePresenter createPresenter(){
        return new ResumePresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.profilelayout;
    }

}
