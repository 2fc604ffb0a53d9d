/*
 * Holds the splash screen until the app database is ready and no open ad is showing, then opens
 * MainActivity and closes itself. Both waits poll through the base class handler. With the
 * database ready at once and no ad showing, the screen stays about four seconds: one second for
 * the database check plus three for the ad check.
 */
package com.velrevio.quickresume.views.activity.main;

import android.widget.LinearLayout;

import com.velrevio.quickresume.QuickApplication;
import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.views.activity.BaseActivity;

public class WelcomeActivity extends BaseActivity {

    @Override
    protected void initFormatters() {
        super.initFormatters();
        waitForInit();
    }

    private void waitForInit() {
        // Rechecks every second, with no limit on the number of retries.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (QuickApplication.dbReady) {
                    waitForOpenAd();
                } else {
                    waitForInit();
                }
            }
        }, 1000);
    }

    private void waitForOpenAd() {
        // The first ad check comes three seconds after the database is ready, even when no ad is
        // showing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Constants.isShowingOpenAd) {
                    waitForOpenAd();
                } else {
                    goToMain();
                }
            }
        }, 3000);
    }

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    public void setStatusBarPadding(LinearLayout layout) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.welcomelayout;
    }

    private void goToMain() {
        openActivity(MainActivity.class, null);
        overridePendingTransition(R.anim.default_anim_first, android.R.anim.fade_out);
        // This activity finishes 360 ms after MainActivity has been started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 360);
    }
}
