/*
 * Adds or edits one reference (person, company, email, phone and comments) among a module's
 * ZTBPARENT rows. initFormatters reads the reference, module and entity ids from the intent, sets
 * the title, and fills the fields from the matching row, then takes a snapshot. Save checks name,
 * company and email in turn, then updates the row or inserts a new one. It compares a concatenated
 * snapshot to decide whether to raise Constants.IsChange. Comments are shown from the static
 * pendingComments, which outlives this instance and is reset in finish.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.AppStoreHelper;
import com.velrevio.quickresume.utils.KeyboardUtils;
import com.velrevio.quickresume.utils.PhoneFormatter;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;

import java.util.List;

/**
 * Screen for adding or editing one reference row of a module. A referenceId of 0 means a new row;
 * any other value is the Z_PK of the row to edit.
 */
public class AddReferenceActivity extends BaseActivity implements
        OnClickListener {

    TextView titleView;
    TextView saveView;
    TextView cancelView;

    TextView dialogTitleView;
    TextView dialogMessageView;
    TextView dialogOkView;

    TextView commentsView;
    EditText nameEdit;
    EditText companyEdit;
    EditText emailEdit;
    EditText phoneEdit;

    LinearLayout nameLayout;
    LinearLayout companyLayout;
    LinearLayout emailLayout;
    LinearLayout phoneLayout;

    LinearLayout commentsLayout;

    Bundle extras;

    int referenceId;
    int moduleId;
    int entityId;

    List<ZTBPARENT> references;
    ZTBPARENT reference;

    AlertDialog dialog;
    View errorDialogView;

    /**
     * Concatenation of the five stored fields taken at load time; it is empty for a new reference.
     */
    StringBuilder originalText;
    /**
     * The same concatenation, rebuilt from the saved row in checkChanged.
     */
    StringBuilder currentText;

    /**
     * Static, so it is shared by every instance and kept while another screen is on top. onResume
     * shows it when it is non-null, and finish resets it to null.
     */
    static String pendingComments;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView = findViewById(R.id.title_tv);
        titleView.setSelected(true);
        saveView = findViewById(R.id.save_tv);
        cancelView = findViewById(R.id.cancel_tv);

        commentsView = findViewById(R.id.comments_tv);

        nameEdit = findViewById(R.id.name_et);
        companyEdit = findViewById(R.id.company_et);
        emailEdit = findViewById(R.id.email_et);
        phoneEdit = findViewById(R.id.phone_et);

        nameLayout = findViewById(R.id.name_llayout);
        companyLayout = findViewById(R.id.company_llayout);
        emailLayout = findViewById(R.id.email_llayout);
        phoneLayout = findViewById(R.id.phone_llayout);

        commentsLayout = findViewById(R.id.comments_llayout);

        saveView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        nameLayout.setOnClickListener(this);
        companyLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);

        commentsLayout.setOnClickListener(this);

        setupErrorDialog();
        // The phone formatter is attached only when the stored Language preference is 0, which is
        // also the value read when the key is absent.
        if (prefs.getInt("Language", 0) == 0) {
            PhoneFormatter.attachPhoneFormatter(phoneEdit);
        }
    }

    private void setupErrorDialog() {
        errorDialogView = this.getLayoutInflater().inflate(
                R.layout.errordialoglayout, null);
        dialogTitleView = errorDialogView
                .findViewById(R.id.dialogtitle_tv);
        dialogMessageView = errorDialogView
                .findViewById(R.id.dialogessage_tv);
        dialogOkView = errorDialogView.findViewById(R.id.dialogok_tv);
        // With setCancelable(false), the dialog closes only through the OK label handled in
        // onClick.
        dialog = new AlertDialog.Builder(this, R.style.dialog).setView(
                errorDialogView).setCancelable(false).create();
        dialogOkView.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.addreferencelayout;
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();

        extras = getIntent().getExtras();
        if (extras != null) {
            // referenceId comes from the "educationZPK" key; 0, which is also the value when the
            // key is absent, means a new reference.
            referenceId = extras.getInt("educationZPK");
            moduleId = extras.getInt("moduleZ_PK");
            entityId = extras.getInt("moduleZ_ENT");
            // editModule equal to 1 selects the edit title; any other value, including a missing
            // key, selects the add title.
            if(extras.getInt("editModule") == 1) {
                titleView.setText(getString(R.string.EditReference));
            } else {
                titleView.setText(getString(R.string.AddReference));
            }
            loadReference();
        }
    }

    /**
     * Matches the row by Z_PK against referenceId. When adding, no row matches and reference stays
     * null.
     */
    private void loadReference() {
        references = dbHelper.queryParentsByModuleAndEnt(entityId, moduleId);
        for (int i = 0; i < references.size(); i++) {
            if(references.get(i).getZ_PK() == referenceId) {
                reference = references.get(i);
                break;
            }
        }
        if (reference != null) {
            nameEdit.setText(reference.getZPERSONNAME());
            companyEdit.setText(reference.getZCOMPANYNAME());
            emailEdit.setText(reference.getZEMAIL1());
            phoneEdit.setText(reference.getZPHONE());
            commentsView.setText(reference.getZSTRING());
        }
        // The snapshot is taken after the fields are filled, even when no row matched, so
        // checkChanged has an originalText to compare against.
        snapshotOriginal();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after the first start and each time the screen returns to the front, for example
        // from ProfileActivity. A null value leaves whatever loadReference put in the view.
        if (pendingComments != null) {
            commentsView.setText(pendingComments);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Reset after super.finish() so that the next opening of this screen does not show
        // comments left over from this one.
        pendingComments = null;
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
                saveReference();
                break;
            case R.id.name_llayout:
                KeyboardUtils.showKeyboard(nameEdit, this);
                break;
            case R.id.company_llayout:
                KeyboardUtils.showKeyboard(companyEdit, this);
                break;
            case R.id.email_llayout:
                KeyboardUtils.showKeyboard(emailEdit, this);
                break;
            case R.id.phone_llayout:
                KeyboardUtils.showKeyboard(phoneEdit, this);
                break;
            case R.id.comments_llayout:
                if (extras == null) {
                    extras = new Bundle();
                }
                // Reuses the intent's extras, so the ids travel along with itemName and
                // descriptionString. descriptionString carries the pending comments, which is null
                // until some are set.
                extras.putString("itemName", getString(R.string.Comments));
                extras.putString("descriptionString", pendingComments);
                openActivity(ProfileActivity.class, extras);
                overridePendingTransition(R.anim.default_anim_in,
                        R.anim.default_anim_first);
                break;
            case R.id.dialogok_tv:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    private void saveReference() {
        // Checks run in the order name, company, email. The first failure fills the dialog's
        // texts, and nothing is saved.
        if (nameEdit.getText().toString().isEmpty()) {
            SystemUtils.setDialogSize(dialog, this, 0.8, 0.3, Gravity.CENTER);
            dialogTitleView.setText(getString(R.string.Note));
            dialogMessageView.setText(getString(R.string.Namecannotbeempty));
            dialogOkView.setText(getString(R.string.OK));
        } else if(companyEdit.getText().toString().isEmpty()) {
            SystemUtils.setDialogSize(dialog, this, 0.8, 0.3, Gravity.CENTER);
            dialogTitleView.setText(getString(R.string.Note));
            dialogMessageView.setText(getString(R.string.Companycannotbeempty));
            dialogOkView.setText(getString(R.string.OK));
        } else if ((!emailEdit.getText().toString().isEmpty() && AppStoreHelper
                .isEmail(emailEdit.getText().toString()))
                || emailEdit.getText().toString().isEmpty()) {
            if (referenceId != 0) {
                reference.setZPERSONNAME(nameEdit.getText().toString());
                reference.setZCOMPANYNAME(companyEdit.getText().toString());
                reference.setZEMAIL1(emailEdit.getText().toString());
                reference.setZPHONE(phoneEdit.getText().toString());
                // Comments are overwritten only when pending text exists; otherwise the stored
                // ZSTRING is kept.
                if (pendingComments != null) {
                    reference.setZSTRING(pendingComments);
                }
                dbHelper.updateParentReference(reference);
            } else {
                // reference is still null here unless loadReference matched some row to
                // referenceId 0.
                if (reference == null) {
                    reference = new ZTBPARENT();
                }
                reference.setZ_ENT(entityId);
                reference.setZREL_ALLMODULE(moduleId);

                // A new row takes the first listed row's display order plus one, so 3 gives 4.
                // With an empty list, get(0) throws and the catch sets 0; a null list from a
                // screen opened without extras ends up there too.
                try {
                    reference.setZDISPLAYORDER(references.get(0)
                            .getZDISPLAYORDER() + 1);
                } catch (Exception e) {
                    reference.setZDISPLAYORDER(0);
                }
                reference.setZPERSONNAME(nameEdit.getText().toString());
                reference.setZCOMPANYNAME(companyEdit.getText().toString());
                reference.setZEMAIL1(emailEdit.getText().toString());
                reference.setZPHONE(phoneEdit.getText().toString());
                if (pendingComments != null) {
                    reference.setZSTRING(pendingComments);
                }
                dbHelper.insertParentReference(reference);
            }
            // Runs after the write, comparing the saved fields with the load-time snapshot.
            checkChanged();
            finish();
        } else {
            SystemUtils.setDialogSize(dialog, this, 0.8, 0.3, Gravity.CENTER);
            dialogTitleView.setText(getString(R.string.Note));
            dialogMessageView.setText(getString(R.string.TheEmailformatisnotcorrect));
            dialogOkView.setText(getString(R.string.OK));
        }
    }

    // Records the loaded values so that checkChanged() can detect edits
    private void snapshotOriginal() {
        originalText = new StringBuilder();
        currentText = new StringBuilder();

        originalText.delete(0, originalText.length());

        // String concatenation turns null fields into the text "null": name "Ann", company "Co"
        // and three null fields give "AnnConullnullnull".
        if(reference != null){
            originalText.append(reference.getZPERSONNAME() + reference.getZCOMPANYNAME() + reference.getZEMAIL1() +
                    reference.getZPHONE() + reference.getZSTRING());
        }
    }

    private void checkChanged() {
        currentText.delete(0, currentText.length());

        // For a new reference originalText is empty while the saved name is non-empty, so adding
        // always raises the flag; when editing, only a changed field does.
        currentText.append(reference.getZPERSONNAME() + reference.getZCOMPANYNAME() +
                reference.getZEMAIL1() + reference.getZPHONE() + reference.getZSTRING());

        if(!currentText.toString().equals(originalText.toString())) {
            Constants.IsChange = true;
        }
    }
}
