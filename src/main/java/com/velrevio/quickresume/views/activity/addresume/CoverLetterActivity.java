/*
 * Edits the module's single cover-letter row. The row holds an enable switch, the sender's name
 * and address fields, and the letter text with two attributes that LetterActivity works on.
 * loadLetter takes the first ZTBPARENT row for the module and entity given in the intent, fills
 * the fields, and seeds three static strings that carry pending letter data across screens.
 * Opening the letter passes those statics to LetterActivity, falling back to the row's values, and
 * onResume shows the pending text. Every finish() saves first, inserting or updating the row, then
 * clears the statics.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.suke.widget.SwitchButton;

import java.util.List;

public class CoverLetterActivity extends BaseActivity implements
        OnClickListener {

    SwitchButton enableSwitch;
    LinearLayout letterLayout;

    TextView titleView;
    TextView doneView;
    TextView letterView;

    EditText firstNameEdit;
    EditText lastNameEdit;
    EditText streetEdit;
    EditText cityEdit;
    EditText stateEdit;
    EditText countryEdit;
    EditText zipEdit;

    Bundle extras;

    int letterId;
    int moduleId;
    int entityId;
    /**
     * 1 when the switch is on and 0 when it is off; set from the stored ZENABLE on load and by the
     * switch listener.
     */
    int letterEnabled;

    /**
     * These three statics hold pending letter data, shared across instances and kept while another
     * screen is on top; finish() sets them back to null.
     */
    static String attribute;
    static String secondAttribute;
    static String letterText;

    List<ZTBPARENT> letters;
    ZTBPARENT letter;

    StringBuilder originalText;
    StringBuilder currentText;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.coverletterlayout;
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView = findViewById(R.id.title_tv);
        titleView.setSelected(true);
        enableSwitch = findViewById(R.id.enable_swb);
        doneView = findViewById(R.id.done_tv);
        letterView = findViewById(R.id.letter_tv);
        firstNameEdit = findViewById(R.id.name_et);
        lastNameEdit = findViewById(R.id.lasttname_et);
        streetEdit = findViewById(R.id.street_et);
        cityEdit = findViewById(R.id.city_et);
        stateEdit = findViewById(R.id.state_et);
        countryEdit = findViewById(R.id.country_et);
        zipEdit = findViewById(R.id.zip_et);
        letterLayout = findViewById(R.id.letter_llayout);

        letterLayout.setOnClickListener(this);
        doneView.setOnClickListener(this);


        enableSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    letterEnabled = 1;
                } else {
                    letterEnabled = 0;
                }
            }
        });
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();

        extras = getIntent().getExtras();
        if (extras != null) {
            letterId = extras.getInt("educationZPK");
            moduleId = extras.getInt("moduleZ_PK");
            entityId = extras.getInt("moduleZ_ENT");

            loadLetter();

            // Applied after loadLetter so the switch reflects the stored ZENABLE. With no row,
            // letterEnabled stays 0 and the switch is turned off.
            if(letterEnabled == 0) {
                enableSwitch.setChecked(false);
            } else if(letterEnabled == 1) {
                enableSwitch.setChecked(true);
            }
        }
        // Taken even without extras; with no row, the snapshot stays empty.
        snapshotOriginal();
    }

    private void loadLetter() {
        letters = dbHelper.queryParentsByModuleAndEnt(entityId, moduleId);
        // Only the first row is used, so a module with several rows still edits just that one.
        if(letters.size() > 0) {
            letter = letters.get(0);
            firstNameEdit.setText(letter.getZFIRSTNAME1());
            lastNameEdit.setText(letter.getZLASTENAME());
            streetEdit.setText(letter.getZSTREETADDRESS());
            cityEdit.setText(letter.getZCITY1());
            stateEdit.setText(letter.getZSTATE1());
            countryEdit.setText(letter.getZCOUNTRY1());
            zipEdit.setText(letter.getZZIP1());
            letterView.setText(letter.getZSTRING());
            letterEnabled = letter.getZENABLE();
            // Seeds the statics from the stored row. saveLetter writes the statics back, so
            // leaving without opening LetterActivity keeps the stored text and attributes. A
            // recreated screen (e.g. turned) keeps the pending text LetterActivity left in them.
            if (letterText == null && secondAttribute == null && attribute == null) {
                letterText = letter.getZSTRING();
                secondAttribute = letter.getZATTRIBUTE1();
                attribute = letter.getZATTRIBUTE();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When letterText is null, the view keeps the text that loadLetter wrote.
        if(letterText != null) {
            letterView.setText(letterText);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.done_tv:
                finish();
                break;
            case R.id.letter_llayout:
                if(extras == null) {
                    extras = new Bundle();
                }
                // Each extra prefers the pending static over the stored field, so reopening the
                // letter shows unsaved edits. With no stored row, LetterActivity opens with no
                // extras at all, not even the ids.
                if(letter != null) {
                    if(attribute != null) {
                        extras.putString("ZATTRIBUTE", attribute);
                    } else {
                        extras.putString("ZATTRIBUTE", letter.getZATTRIBUTE());
                    }
                    if(secondAttribute != null) {
                        extras.putString("ZATTRIBUTE1", secondAttribute);
                    } else {
                        extras.putString("ZATTRIBUTE1", letter.getZATTRIBUTE1());
                    }
                    if(letterText != null) {
                        extras.putString("ZSTRING", letterText);
                    } else {
                        extras.putString("ZSTRING", letter.getZSTRING());
                    }
                    openActivity(LetterActivity.class, extras);
                } else {
                    openActivity(LetterActivity.class, null);
                }

                overridePendingTransition(R.anim.default_anim_in,
                        R.anim.default_anim_first);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // saveLetter must run before the statics are cleared, because it writes letterText,
        // attribute and secondAttribute into the row.
        saveLetter();
        super.finish();
        // Clearing lets the next opening seed the statics from its own row, since loadLetter fills
        // them only when all three are null.
        attribute = null;
        secondAttribute = null;
        letterText = null;
        overridePendingTransition(R.anim.default_anim_first,
                R.anim.default_anim_out);
    }

    private void saveLetter() {
        // With no stored row, a new one is inserted and the flag is raised directly. Z_ENT is set
        // to the literal 5, while entityId is used only for the query in loadLetter.
        if(letter == null) {
            Constants.IsChange = true;
            letter = new ZTBPARENT();
            letter.setZ_ENT(5);
            letter.setZREL_ALLMODULE(moduleId);
            letter.setZENABLE(letterEnabled);
            letter.setZSTRING(letterText);
            letter.setZATTRIBUTE(attribute);
            letter.setZATTRIBUTE1(secondAttribute);
            letter.setZCITY1(cityEdit.getText().toString());
            letter.setZCOUNTRY1(countryEdit.getText().toString());
            letter.setZFIRSTNAME1(firstNameEdit.getText().toString());
            letter.setZLASTENAME(lastNameEdit.getText().toString());
            letter.setZSTATE1(stateEdit.getText().toString());
            letter.setZSTREETADDRESS(streetEdit.getText().toString());
            letter.setZZIP1(zipEdit.getText().toString());
            dbHelper.insertParentAddress(letter);
        } else {
           // A switch change alone raises the flag here; checkChanged below catches edits to the
           // other fields.
           if(letter.getZENABLE() != letterEnabled) {
               Constants.IsChange = true;
           }
            letter.setZENABLE(letterEnabled);
            letter.setZSTRING(letterText);
            letter.setZATTRIBUTE(attribute);
            letter.setZATTRIBUTE1(secondAttribute);
            letter.setZCITY1(cityEdit.getText().toString());
            letter.setZCOUNTRY1(countryEdit.getText().toString());
            letter.setZFIRSTNAME1(firstNameEdit.getText().toString());
            letter.setZLASTENAME(lastNameEdit.getText().toString());
            letter.setZSTATE1(stateEdit.getText().toString());
            letter.setZSTREETADDRESS(streetEdit.getText().toString());
            letter.setZZIP1(zipEdit.getText().toString());
            dbHelper.updateParentAddress(letter);
        }
        checkChanged();
    }

    // Records the loaded values so that checkChanged() can detect edits
    private void snapshotOriginal() {
        originalText = new StringBuilder();
        currentText = new StringBuilder();

        originalText.delete(0, originalText.length());

        if(letter != null){
            // An int ZENABLE followed by strings concatenates as text, with null fields as "null".
            // For example, enabled 1, text "Hi" and nine null fields give "1Hi" followed by "null"
            // nine times.
            originalText.append(letter.getZENABLE() + letter.getZSTRING() + letter.getZATTRIBUTE() +
                    letter.getZATTRIBUTE1() + letter.getZCITY1() + letter.getZCOUNTRY1() +
                    letter.getZFIRSTNAME1() + letter.getZLASTENAME() + letter.getZSTATE1() +
                    letter.getZSTREETADDRESS() + letter.getZZIP1());
        }
    }

    private void checkChanged() {
        currentText.delete(0, currentText.length());

        // The ZENABLE digits make this string non-empty, so after an insert, where originalText
        // was empty, it always differs and the flag stays raised.
        currentText.append(letter.getZENABLE() + letter.getZSTRING() + letter.getZATTRIBUTE() +
                letter.getZATTRIBUTE1() + letter.getZCITY1() + letter.getZCOUNTRY1() +
                letter.getZFIRSTNAME1() + letter.getZLASTENAME() + letter.getZSTATE1() +
                letter.getZSTREETADDRESS() + letter.getZZIP1());

        if(!currentText.toString().equals(originalText.toString())) {
            Constants.IsChange = true;
        }
    }
}
