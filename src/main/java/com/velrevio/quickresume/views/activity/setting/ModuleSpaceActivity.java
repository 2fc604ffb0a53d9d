/*
 * Lets the user choose one of three line-spacing options, stored as an index under the "LINESPACE"
 * preference. Moving the wheel updates the preview label and shows Done. Done saves the wheel's
 * selected index. It sets Constants.textChange when that index differs from the one loaded at
 * opening.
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

public class ModuleSpaceActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout backLayout;
    LoopView loopView;
    List<String> spaceItems;
    TextView spaceTv, doneTv, titleTv;
    int currentSpace;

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

        loopView = findViewById(R.id.moudlespace_lview);
        spaceTv = findViewById(R.id.moudlespace_tv);
        doneTv = findViewById(R.id.moduledone_tv);

        backLayout.setOnClickListener(this);
        doneTv.setOnClickListener(this);
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();

        spaceItems = new ArrayList<>();
        spaceItems.add(getString(R.string.Single));
        spaceItems.add(getString(R.string.lines));
        spaceItems.add(getString(R.string.Double));

        initLoopView();
        // The default is 0. The stored index is used directly in spaceItems.get, so it must be 0,
        // 1 or 2, or the lookup throws IndexOutOfBoundsException.
        currentSpace = prefs.getInt("LINESPACE", 0);
        loopView.setCurrentPosition(currentSpace);
        spaceTv.setText(spaceItems.get(currentSpace));
    }

    private void initLoopView() {
        loopView.setItems(spaceItems);
        loopView.setNotLoop();
        loopView.setTextSize(15);
        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                doneTv.setVisibility(View.VISIBLE);
                // The label is only a preview; Done reads the index from the wheel, not from this
                // text.
                spaceTv.setText(spaceItems.get(index));
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_llayout:
                finish();
                break;
            case R.id.moduledone_tv:
                // The saved value is the item index. For example, choosing the third item stores
                // 2.
                prefsEditor.putInt("LINESPACE", loopView.getSelectedItem());
                // The comparison uses the index loaded at opening, which is not updated after a
                // save.
                if (loopView.getSelectedItem() != currentSpace) {
                    Constants.textChange = true;
                }
                prefsEditor.commit();
                doneTv.setVisibility(View.INVISIBLE);
                break;

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.moudlespacelayout;
    }

}
