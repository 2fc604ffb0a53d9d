/*
 * Shows the settings screen: it binds the rows of the layout and routes every registered tap
 * through one onClick switch to another settings screen, a store action or a reward ad. Each
 * onResume reads font size, the line-spacing index, the style count and the export count from
 * prefs and shows them, shows a banner if adHelper exists, and hides rows by ad flags.
 * refreshSkuViews then applies purchase flags, which can hide rows the ad flags left visible.
 * onResume indexes sectionSpaceFormatter, so it relies on initFormatters having filled that list
 * first.
 */
package com.velrevio.quickresume.views.activity.setting;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.AppStoreHelper;
import com.velrevio.quickresume.utils.DateFormatUtils;
import com.velrevio.quickresume.utils.ads.RewardAdManager;
import com.velrevio.quickresume.views.activity.BaseActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener, RewardAdManager.RewardCallback {
    TextView titleText;
    TextView doneText;
    TextView moduleSpaceText;
    TextView fontSizeText;
    TextView styleNumText;
    TextView exportNumText;
    TextView subscribeSubtitleText;
    TextView subscribeDateText;
    TextView freeTimeText;
    ImageView subscribeIcon;
    /**
     * These four values are cached from prefs in onResume and refreshSkuViews and are only used to
     * fill the matching labels.
     */
    int fontSize;
    int lineSpacing;
    int styleCount;
    int emailNum;
    /**
     * Holds three labels indexed by the stored LINESPACE value: 0 is Single, 1 is lines and 2 is
     * Double.
     */
    List<String> sectionSpaceFormatter;
    /**
     * Holds the prefs key ("STYLE_KEY" or "EMAILNUM_KEY") of the last style or export row tapped,
     * which is also passed to showRewardAd.
     */
    String pendingKey;
    FrameLayout adLayout;

    private LinearLayout fontSizeLayout;
    private LinearLayout moduleSpaceLayout;
    private LinearLayout languageLayout;
    private LinearLayout dropboxLayout;
    private LinearLayout updateLayout;
    private LinearLayout feedbackLayout;
    private LinearLayout tellFriendLayout;
    private LinearLayout rateAppLayout;
    private LinearLayout styleLayout;
    private LinearLayout exportLayout;
    private LinearLayout removeAdLayout;
    private LinearLayout subscribeLayout;
    private LinearLayout purchaseLayout;
    ArrayList<String> pendingItems = new ArrayList<>();

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }


    /**
     * Looks up every view by id and makes this activity the click listener for the done text and
     * the rows. subscribeLayout is not registered here because refreshSkuViews installs its own
     * listener, which depends on the subscription flag.
     */
    @Override

    protected void initViews() {
        super.initViews();
        subscribeIcon = findViewById(R.id.iv_fragment_settings_subicon);
        subscribeSubtitleText = findViewById(R.id.tv_fragment_settings_subtitle);
        subscribeDateText = findViewById(R.id.tv_fragment_settings_subdate);
        purchaseLayout = findViewById(R.id.llayout_activity_setting_purchase);
        subscribeLayout = findViewById(R.id.llayout_fragment_settings_subscribe);
        removeAdLayout = findViewById(R.id.removead_llayout);
        adLayout = findViewById(R.id.ad_flayout);
        titleText = findViewById(R.id.title_tv);
        // Selecting the title lets a marquee-ellipsized TextView scroll; without the selected
        // state the marquee does not run.
        titleText.setSelected(true);
        doneText = findViewById(R.id.done_tv);
        moduleSpaceText = findViewById(R.id.modulespace_tv);
        fontSizeText = findViewById(R.id.fontsize_tv);
        fontSizeLayout = findViewById(R.id.font_llayout);
        styleNumText = findViewById(R.id.stylenum_tv);
        exportNumText = findViewById(R.id.exportnum_tv);
        moduleSpaceLayout = findViewById(R.id.moudlespace_llayout);
        languageLayout = findViewById(R.id.language_llayout);
        dropboxLayout = findViewById(R.id.dropbox_llayout);
        updateLayout = findViewById(R.id.update_llayout);
        freeTimeText = findViewById(R.id.tv_set_freetime);

        doneText.setOnClickListener(this);
        feedbackLayout = findViewById(R.id.feedback_llayout);
        tellFriendLayout = findViewById(R.id.tellfriend_llayout);
        styleLayout = findViewById(R.id.remaing_llayout);
        exportLayout = findViewById(R.id.export_llayout);
        rateAppLayout = findViewById(R.id.rateapp_llayout);

        fontSizeLayout.setOnClickListener(this);
        moduleSpaceLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        dropboxLayout.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        tellFriendLayout.setOnClickListener(this);
        rateAppLayout.setOnClickListener(this);
        styleLayout.setOnClickListener(this);
        exportLayout.setOnClickListener(this);
        removeAdLayout.setOnClickListener(this);
    }


    /**
     * Every exit through finish plays this exit animation, including the done text and the
     * language row.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();
        // The insertion order must match the LINESPACE index that onResume uses to pick a label.
        sectionSpaceFormatter = new ArrayList<>();
        sectionSpaceFormatter.add(getString(R.string.Single));
        sectionSpaceFormatter.add(getString(R.string.lines));
        sectionSpaceFormatter.add(getString(R.string.Double));
    }

    /**
     * Dispatches on the id of the tapped view; ids with no case fall to default and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.closedialog_iv:
                confirmDialog.dismiss();
                break;
            case R.id.done_tv:
                finish();
                break;
            case R.id.feedback_llayout:

                openActivity(FeedBackActivity.class, null);
                overridePendingTransition(R.anim.rightin, R.anim.default_anim_first);

                break;
            case R.id.rateapp_llayout:
                AppStoreHelper.openAppStore(this, getPackageName());
                break;
            case R.id.tellfriend_llayout:
                AppStoreHelper.tellFriend(this, getPackageName());
                break;
            case R.id.remaing_llayout:
                // "STYLE_KEY" is the same prefs key that onResume reads into styleCount.
                pendingKey = "STYLE_KEY";
                showRewardAd(pendingKey, false);
                break;
            case R.id.export_llayout:
                pendingKey = "EMAILNUM_KEY";
                showRewardAd(pendingKey, false);
                break;
            case R.id.removead_llayout:
                // "Reward_Time" is the prefs long that refreshSkuViews formats into the free-time
                // label; pendingKey is left unchanged for this row.
                showRewardAd("Reward_Time", false);
                break;

            case R.id.moudlespace_llayout:
                openActivity(ModuleSpaceActivity.class, null);
                overridePendingTransition(R.anim.rightin, R.anim.default_anim_first);
                break;
            case R.id.update_llayout:
                openActivity(UpgradeActivity.class, null);
                overridePendingTransition(R.anim.rightin, R.anim.default_anim_first);
                break;
            case R.id.dropbox_llayout:
                openActivity(DropBoxActivity.class, null);
                overridePendingTransition(R.anim.rightin, R.anim.default_anim_first);
                break;
            // Finishing before opening LanguageActivity removes the settings screen from the back
            // stack, so going back does not return here.
            case R.id.language_llayout:
                finish();
                openActivity(LanguageActivity.class, null);
                overridePendingTransition(R.anim.rightin, R.anim.default_anim_first);
                break;
            case R.id.font_llayout:

                openActivity(FontSizeActivity.class, null);
                overridePendingTransition(R.anim.rightin, R.anim.default_anim_first);
                break;

            // The dialog is dismissed before the reward is shown or loaded through the static
            // RewardAdManager.
            case R.id.watchvideo_llayout:
                confirmDialog.dismiss();

                RewardAdManager.showOrLoadReward();
                break;

            default:
                break;
        }
    }





    @Override
    protected int getLayoutId() {
        return R.layout.settinglayout;
    }


    /**
     * The defaults apply when a key is missing: font size 12, spacing index 0, style count 0 and
     * export count 10.
     */
    @Override
    protected void onResume() {
        super.onResume();

        fontSize = prefs.getInt("FONTSIZE", 12);
        lineSpacing = prefs.getInt("LINESPACE", 0);
        styleCount = prefs.getInt("STYLE_KEY", 0);
        emailNum = prefs.getInt("EMAILNUM_KEY", 10);
        fontSizeText.setText(String.valueOf(fontSize));
        // LINESPACE must be 0, 1 or 2, because the list has three entries; any other stored value
        // makes get throw IndexOutOfBoundsException.
        moduleSpaceText.setText(sectionSpaceFormatter.get(lineSpacing));
        styleNumText.setText(String.valueOf(styleCount));
        exportNumText.setText(String.valueOf(emailNum));

        // adHelper may be null, and in that case no banner is requested.
        if (adHelper!=null){
            adHelper.showBanner(getApplicationContext(), null, adLayout, this);
        }

        // An ad flag set to true hides the row and false shows it. Because refreshSkuViews runs
        // afterwards, the row ends up hidden if either the ad flag or the purchase flag is true.
        if (Constants.getADFlag("com.velrevio.quickresume.style", this)) {
            styleLayout.setVisibility(View.GONE);
        } else {
            styleLayout.setVisibility(View.VISIBLE);
        }
        if (Constants.getADFlag("com.velrevio.quickresume.export", this)) {
            exportLayout.setVisibility(View.GONE);
        } else {
            exportLayout.setVisibility(View.VISIBLE);

        }


        // For example, when the style ad flag is false and the style purchase flag is true,
        // styleLayout is set VISIBLE here and then GONE inside this call.
        refreshSkuViews();
    }

    /**
     * Reads four purchase flags and adjusts rows to match. updateLayout, subscribeLayout and
     * removeAdLayout are only ever set to GONE in this class, so once hidden they stay hidden for
     * the life of the activity.
     */
    private void refreshSkuViews() {
        boolean styleFlag = Constants.getSKUFlag("com.velrevio.quickresume.style", this);
        boolean exportFlag = Constants.getSKUFlag("com.velrevio.quickresume.export", this);
        boolean adFlag = Constants.getSKUFlag("com.velrevio.quickresume.ads", this);

        boolean subflag = Constants.getSKUFlag("subscription.com.links.resume.6month", this);
        // The update row is hidden only when none of the three one-time items is owned.
        if (!styleFlag && !exportFlag && !adFlag) {
            updateLayout.setVisibility(View.GONE);
        }
        // The subscribe row is hidden only when all three one-time items are owned.
        if (styleFlag && exportFlag && adFlag ) {
            subscribeLayout.setVisibility(View.GONE);
        }

        if (styleFlag) {
            styleLayout.setVisibility(View.GONE);

        }

        if (exportFlag) {
            exportLayout.setVisibility(View.GONE);

        }
        if (adFlag) {
            removeAdLayout.setVisibility(View.GONE);

        }

        // In the subscribed state the purchase area is hidden and the start date is shown. A
        // missing "purchaseDate" falls back to the current time, so the label then shows today's
        // date.
        if (subflag) {
            purchaseLayout.setVisibility(View.GONE);
            subscribeDateText.setVisibility(View.VISIBLE);
            Long purchaseDate = spUtils.get("purchaseDate", System.currentTimeMillis());
            subscribeSubtitleText.setText(getString(R.string.BeingSubscribed));
            String stringDate = DateFormatUtils.dateOnlyFormat(this).format(purchaseDate);
            subscribeDateText.setText(getString(R.string.Starting, stringDate));
            subscribeIcon.setVisibility(View.VISIBLE);
            subscribeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog title and confirm text are set before showErrorMessage, so this
                    // note uses the note and OK wording.
                    errorDialog.getTitleView().setText(getString(R.string.Note));
                    errorDialog.getConfirmView().setText(getString(R.string.OK));

                    showErrorMessage(getString(R.string.Yourecurrentlyubscribedtothis));
                }
            });

        } else {
            subscribeSubtitleText.setText(getString(R.string.SubscribePremiumVersion));
            purchaseLayout.setVisibility(View.VISIBLE);
            subscribeIcon.setVisibility(View.GONE);

            // When not subscribed, tapping the row opens SubscribeActivity with the same slide-in
            // animation as the other rows.
            subscribeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent subscribeIntent = new Intent();
                    subscribeIntent.setClass(SettingActivity.this, SubscribeActivity.class);
                    startActivity(subscribeIntent);
                    overridePendingTransition(R.anim.rightin, R.anim.default_anim_first);
                }
            });


            // These counts are re-read from the same prefs keys as in onResume, so the labels keep
            // the same values.
            emailNum = prefs.getInt("EMAILNUM_KEY", 10);
            exportNumText.setText(String.valueOf(emailNum));
            styleCount = prefs.getInt("STYLE_KEY", 0);
            styleNumText.setText(String.valueOf(styleCount));
            // The value is treated as epoch milliseconds, because DateFormat.format accepts a
            // Number as a millisecond time. A value of 0 (also the default when the key is
            // missing) or a negative value shows the tap-to-remove text. A positive value is
            // formatted into the ToADTIME string.
            long freeTime = prefs.getLong("Reward_Time", 0L);
            if (freeTime > 0) {

                DateFormat freeTimeFormat = DateFormatUtils.dateTimeFormatDirect(this);
                freeTimeText.setText(String.format(getString(R.string.ToADTIME), freeTimeFormat.format(freeTime)));
            } else {
                freeTimeText.setText(getString(R.string.Taptoremoveadsforfree));

            }

        }
    }
}
