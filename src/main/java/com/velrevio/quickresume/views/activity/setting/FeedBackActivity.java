/*
 * A feedback screen whose text field is pre-filled with the device model, the OS version and the
 * app version, followed by a label for the user's own text. Send hides the keyboard and passes the
 * field, together with the support address string, to AppStoreHelper.sendEmail. Cancel just closes
 * the screen. On API 21 and up, a layout listener resizes the root layout to the visible window
 * area, so the field stays above the on-screen keyboard.
 */
package com.velrevio.quickresume.views.activity.setting;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.AppStoreHelper;
import com.velrevio.quickresume.utils.KeyboardUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout rootLayout;
    TextView titleTv;
    TextView cancelTv;
    TextView sendTv;
    EditText bugEditText;
    /**
     * The last bottom edge of the visible window frame, in pixels. It starts at 0, so the first
     * layout pass always sets the root height.
     */
    int visibleBottom;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initViews() {
        super.initViews();

        titleTv = findViewById(R.id.title_tv);
        titleTv.setSelected(true);
        cancelTv = findViewById(R.id.cancel_tv);
        sendTv = findViewById(R.id.send_tv);
        bugEditText = findViewById(R.id.bug_et);
        rootLayout = findViewById(R.id.root_llayout);

        // The listener installed here uses rootLayout, so it must be set up after rootLayout is
        // bound above.
        adjustLayoutForKeyboard();

        cancelTv.setOnClickListener(this);
        sendTv.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_tv:
                finish();
                break;
            case R.id.send_tv:
                KeyboardUtils.hideKeyboard(bugEditText, this);
                AppStoreHelper.sendEmail(this, getString(R.string.QuickResumeSupport), bugEditText);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The template is filled in only while the field is empty, so a return to this screen
        // (for example back from the mail app) keeps what was typed.
        if (bugEditText.length() == 0) bugEditText
                .setText(getString(R.string.Model)+": " + SystemUtils.getDeviceModel() + "\n" + getString(R.string.Version)+": " +
                        SystemUtils.getOsVersion() + "\n" + getString(R.string.App)+": " +
                        SystemUtils.getVersionName(getBaseContext()) + "\n" + getString(R.string.Feedbackhere)+": ");

        // The caret goes to the end of the text, so typing continues after the feedback label.
        bugEditText.requestFocus();
        bugEditText.setSelection(bugEditText.getText().length());
    }

    private void adjustLayoutForKeyboard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final View decorView = getWindow().getDecorView();
            // The content is laid out under the status bar, and the light status bar flag asks for
            // dark status icons. For this reason the root height is set from the visible frame by
            // hand below.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    // r.bottom is the bottom edge of the visible window area, which moves up when
                    // the keyboard opens. visibleBottom stores that edge.
                    // Only a change triggers setLayoutParams, so the new layout pass does not
                    // resize again.
                    if (visibleBottom != r.bottom) {
                        visibleBottom = r.bottom;
                        ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
                        // The height runs from the root's top to the visible bottom. For example,
                        // with the root top at 0, a visible bottom of 1920 gives 1920; when the
                        // keyboard opens and the bottom moves to 1100, the height becomes 1100.
                        lp.height = r.bottom - rootLayout.getTop();
                        rootLayout.setLayoutParams(lp);
                    }
                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.feedbacklayout;
    }

}
