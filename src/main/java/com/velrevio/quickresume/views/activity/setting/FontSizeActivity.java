/*
 * Lets the user choose a text size of 12, 13 or 14, stored under the "FONTSIZE" preference. Moving
 * the wheel updates the preview label and shows Done. Done saves the number shown in the label. It
 * sets Constants.textChange when that number differs from the size loaded when the screen opened.
 */
package com.velrevio.quickresume.views.activity.setting;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class FontSizeActivity extends BaseActivity implements View.OnClickListener {


    private LinearLayout backLayout;
    LoopView loopView;
    List<String> fontSizeItems;
    TextView fontSizeTv, doneTv, titleTv;
    /**
     * The size read when the screen opened; it is not updated after a save, so each Done compares
     * against this opening value.
     */
    int currentFontSize;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleTv = findViewById(R.id.title_tv);
        titleTv.setSelected(true);
        backLayout = findViewById(R.id.back_llayout);
        backLayout.setOnClickListener(this);

        loopView = findViewById(R.id.fontsize_lview);
        fontSizeTv = findViewById(R.id.fontsize_tv);
        doneTv = findViewById(R.id.fontdone_tv);

        doneTv.setOnClickListener(this);
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();

        fontSizeItems = new ArrayList<>();
        fontSizeItems.add(String.valueOf(12));
        fontSizeItems.add(String.valueOf(13));
        fontSizeItems.add(String.valueOf(14));

        initLoopView();

        // The default is 12 when nothing is saved. A stored value outside 12 to 14 sets no wheel
        // position, while the label still shows that value.
        currentFontSize = prefs.getInt("FONTSIZE", 12);
        if (currentFontSize == 12) {
            loopView.setCurrentPosition(0);
        } else if (currentFontSize == 13) {
            loopView.setCurrentPosition(1);
        } else if (currentFontSize == 14) {
            loopView.setCurrentPosition(2);
        }

        fontSizeTv.setText(String.valueOf(currentFontSize));
    }

    private void initLoopView() {
        loopView.setItems(fontSizeItems);
        loopView.setNotLoop();
        loopView.setTextSize(15);
        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                doneTv.setVisibility(View.VISIBLE);
                // The label holds the chosen size text, and Done reads the value back from the
                // label rather than from the wheel.
                fontSizeTv.setText(fontSizeItems.get(index));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_llayout:
                finish();
                break;
            case R.id.fontdone_tv:
                // The label only ever holds one of the item strings or the loaded integer, so the
                // parse succeeds.
                prefsEditor.putInt("FONTSIZE", Integer.valueOf(fontSizeTv.getText().toString()));
                if (currentFontSize != Integer.valueOf(fontSizeTv.getText().toString())) {
                    Constants.textChange = true;
                }
                prefsEditor.commit();
                // Done stays hidden until the wheel changes again.
                doneTv.setVisibility(View.INVISIBLE);
                break;

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fontsizelayout;
    }

}
