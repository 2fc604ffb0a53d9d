/*
 * Adds or edits one free-text entry of a resume module, stored as a ZTBPARENT string through
 * dbHelper. initFormatters reads the entry key, module key and module Z_ENT from the intent, loads
 * that module's entries, fills the text field when one matches the key, and then snapshots the
 * text. save either inserts a new entry or updates the matched one. checkChanged then compares the
 * stored text with the snapshot and raises Constants.IsChange. An entry key of 0 marks the add
 * case.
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

import java.util.List;

public class DiyModuleActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    TextView cancelView;
    TextView saveView;
    TextView titleView;
    EditText contentEdit;
    LinearLayout contentLayout;
    /**
     * Inflated error dialog layout and its views, built in initDialog; dialogOkView sends its
     * clicks to onClick in this activity.
     */
    View dialogView;
    AlertDialog errorDialog;
    TextView dialogTitleView;
    TextView dialogMessageView;
    TextView dialogOkView;
    Bundle extras;
    String itemName;
    int moduleZPk;
    /**
     * Key of the entry being edited; 0, which is also what Bundle.getInt returns for an absent
     * key, makes save insert a new entry.
     */
    int entryPk;
    int moduleEnt;
    ZTBPARENT currentEntry;
    List<ZTBPARENT> entries;
    /**
     * The first holds the loaded entry's text at start and the second the entry text after save;
     * they are used only for the comparison in checkChanged.
     */
    StringBuilder originalText;
    StringBuilder currentText;

    @Override
    public void finish() {
        super.finish();
        // The close animation is applied after super.finish, so cancel and every successful save
        // leave with the same transition.
        overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
    }

    @Override
    protected void initViews() {
        super.initViews();
        contentEdit = findViewById(R.id.content_et);
        cancelView = findViewById(R.id.cancel_tv);
        titleView = findViewById(R.id.title_tv);
        titleView.setSelected(true);
        saveView = findViewById(R.id.save_tv);
        contentLayout = findViewById(R.id.content_llayout);
        cancelView.setOnClickListener(this);
        saveView.setOnClickListener(this);

        // A tap anywhere in the content area reaches the content_llayout case in onClick, which
        // opens the keyboard on the text field.
        contentLayout.setOnClickListener(this);
        initDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_tv:
                save();
                break;
            case R.id.cancel_tv:
                finish();
                break;
            // dialogok_tv lives in the error dialog layout, not the activity layout; initDialog
            // registers this activity as its listener.
            case R.id.dialogok_tv:
                errorDialog.dismiss();
                break;
            case R.id.content_llayout:
                KeyboardUtils.showKeyboard(contentEdit, this);
                break;
            default:
                break;
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void save() {
        // Only a zero-length text is refused, so text made only of spaces is saved. On refusal the
        // dialog gets the note title, a message formatted with itemName and an OK label, and the
        // screen stays open.
        if (contentEdit.getText().toString().isEmpty()) {
            SystemUtils.setDialogSize(errorDialog, this, 0.8, 0.3, Gravity.CENTER);
            dialogTitleView.setText(getString(R.string.Note));
            dialogMessageView.setText(String.format(getString(R.string.cannotbeempty), itemName));
            dialogOkView.setText(getString(R.string.OK));
        } else {
            // A key of 0 inserts. Any other key updates the entry found by loadCurrentEntry, both
            // in memory and by its Z_PK in the database, so checkChanged reads the new text.
            if (entryPk == 0) {
                currentEntry = new ZTBPARENT();
                currentEntry.setZSTRING(contentEdit.getText().toString());

                currentEntry.setZ_ENT(2);
                currentEntry.setZREL_ALLMODULE(moduleZPk);

                try {
                    // The new order is one more than the first loaded entry's order. An empty list
                    // makes get(0) throw IndexOutOfBoundsException, and a null list (no extras)
                    // throws NullPointerException; either way the catch starts the order at 0.
                    currentEntry.setZDISPLAYORDER(entries.get(0).getZDISPLAYORDER() + 1);
                } catch (Exception e) {
                    currentEntry.setZDISPLAYORDER(0);
                }

                dbHelper.insertParentString(currentEntry);
            } else {
                currentEntry.setZSTRING(contentEdit.getText().toString());
                dbHelper.updateParentString(currentEntry.getZ_PK(), contentEdit.getText().toString());
            }
            checkChanged();
            finish();
        }
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();
        // Needs titleView and contentEdit already found by initViews. Without extras no keys are
        // read, the title keeps its layout text and entries stays null.
        extras = getIntent().getExtras();
        if (extras != null) {
            entryPk = extras.getInt("educationZPK");
            moduleZPk = extras.getInt("moduleZ_PK");
            moduleEnt = extras.getInt("moduleZ_ENT");
            itemName = extras.getString("itemName");
            if (extras.getInt("editModule") == 1) {
                titleView.setText(getString(R.string.Edit) + " " + itemName);
            } else {
                titleView.setText(getString(R.string.Add) + " " + itemName);
            }
            loadCurrentEntry();
        }
        // Runs with or without extras, so both builders exist before checkChanged uses them.
        saveOriginalText();
    }

    /**
     * The first entry whose key matches is used. With no match, the field stays empty and
     * currentEntry stays null. The list is kept so save can derive the display order.
     */
    private void loadCurrentEntry() {
        entries = dbHelper.queryParentsByModuleAndEnt(moduleEnt, moduleZPk);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getZ_PK() == entryPk) {
                currentEntry = entries.get(i);
                contentEdit.setText(currentEntry.getZSTRING());
                break;
            }
        }
    }

    private void initDialog() {
        dialogView = getLayoutInflater().inflate(R.layout.errordialoglayout, null);
        dialogTitleView = dialogView.findViewById(R.id.dialogtitle_tv);
        dialogMessageView = dialogView.findViewById(R.id.dialogessage_tv);
        dialogOkView = dialogView.findViewById(R.id.dialogok_tv);
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so
        // only its OK view dismisses it.
        errorDialog = new AlertDialog.Builder(this, R.style.dialog)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        dialogOkView.setOnClickListener(this);
    }

    private void saveOriginalText() {
        originalText = new StringBuilder();
        currentText = new StringBuilder();
        originalText.delete(0, originalText.length());
        if (currentEntry != null) {
            // With no matched entry the snapshot stays empty, so any saved new text counts as a
            // change.
            originalText.append(currentEntry.getZSTRING());
        }
    }

    private void checkChanged() {
        currentText.delete(0, currentText.length());
        // The flag is only ever set to true here and never cleared. For example, editing "Java" to
        // "Kotlin" sets it, while saving "Java" unchanged leaves it as it was.
        currentText.append(currentEntry.getZSTRING());
        if (!currentText.toString().equals(originalText.toString())) {
            Constants.IsChange = true;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.diymodulelayout;
    }
}
