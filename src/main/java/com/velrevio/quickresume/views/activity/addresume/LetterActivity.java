/*
 * Edits a cover letter in three text fields: a salutation, a body and a closing. Their first text
 * comes from the extras (ZATTRIBUTE, ZSTRING, ZATTRIBUTE1), or from default salutation and closing
 * texts when there are no extras. Static fields on CoverLetterActivity override all three when any
 * of them is non-empty. finish writes the three fields back to those statics, so text is handed
 * back however the screen closes.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.KeyboardUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;

public class LetterActivity extends BaseActivity implements View.OnClickListener {
    EditText dear_et, letter_et, letterend_et;
    TextView title_tv;
    TextView done_tv;
    LinearLayout letter_llayout;
    LinearLayout end_llayout;

    @Override
    protected int getLayoutId() {
        return R.layout.letterlayout;
    }

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initViews() {
        super.initViews();
        title_tv = findViewById(R.id.title_tv);
        title_tv.setSelected(true);

        done_tv = findViewById(R.id.done_tv);
        dear_et = findViewById(R.id.dear_et);
        letter_et = findViewById(R.id.letter_et);
        letterend_et = findViewById(R.id.letterend_et);
        letter_llayout = findViewById(R.id.letter_llayout);
        end_llayout = findViewById(R.id.end_llayout);

        dear_et.setOnClickListener(this);
        done_tv.setOnClickListener(this);
        // Tapping a row opens the keyboard on its field.
        letter_llayout.setOnClickListener(this);
        end_llayout.setOnClickListener(this);
    }

    Bundle bundle;
    String attribute;
    String attribute1;
    String letter;

    @Override
    protected void initFormatters() {
        super.initFormatters();
        bundle = getIntent().getExtras();
        if (bundle != null) {
            attribute = bundle.getString("ZATTRIBUTE");
            attribute1 = bundle.getString("ZATTRIBUTE1");
            letter = bundle.getString("ZSTRING");
            dear_et.setText(attribute);
            letter_et.setText(letter);
            letterend_et.setText(attribute1);
        } else {
            dear_et.setText(getText(R.string.Dear));
            letterend_et.setText(getString(R.string.Sincerely) + ",\n(null) (null)");
        }

        // If any one of the static values is non-empty, all three fields are overwritten, empty
        // values included.
        if (!TextUtils.isEmpty(CoverLetterActivity.attribute) || !TextUtils.isEmpty(CoverLetterActivity.letterText) || !TextUtils.isEmpty(CoverLetterActivity.secondAttribute)) {
            dear_et.setText(CoverLetterActivity.attribute);
            letter_et.setText(CoverLetterActivity.letterText);
            letterend_et.setText(CoverLetterActivity.secondAttribute);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_tv:
                finish();
                break;
            case R.id.letter_llayout:
                KeyboardUtils.showKeyboard(letter_et, this);
                break;
            case R.id.end_llayout:
                KeyboardUtils.showKeyboard(letterend_et, this);
                break;
        }
    }

    @Override
    public void finish() {
        // Copied before super.finish, so CoverLetterActivity finds the edited text in its statics
        // once this screen closes, including when it closes without the done button.
        CoverLetterActivity.attribute = dear_et.getText().toString();
        CoverLetterActivity.letterText = letter_et.getText().toString();
        CoverLetterActivity.secondAttribute = letterend_et.getText().toString();
        super.finish();
        overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
    }
}
