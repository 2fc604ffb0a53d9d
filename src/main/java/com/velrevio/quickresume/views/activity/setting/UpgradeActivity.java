/*
 * Lists three one-time in-app products with their store titles and prices, starts their purchase
 * flows and marks the ones that are owned. initFormatters builds skuIds and creates a
 * BillingManager of type "inapp" whose listener fills the rows from the detail responses and
 * toggles owned icons from purchase results. The click handlers call activityHelper to purchase or
 * restore, and onDestroy disconnects it. activityHelper is assigned only in setupBilling, so the
 * clicks and onDestroy rely on initFormatters having run.
 */
package com.velrevio.quickresume.views.activity.setting;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.velrevio.quickresume.R;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.LogUtils;
import com.velrevio.quickresume.utils.billing.BillingManager;
import com.velrevio.quickresume.views.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class UpgradeActivity extends BaseActivity implements View.OnClickListener {
    TextView titleText;
    TextView doneText;
    TextView removeAdText, removeAdPriceText, styleText, stylePriceText, exportText, exportPriceText;

    LinearLayout removeAdLayout, styleLayout, exportLayout;
    CardView restorePurchaseCard;
    ImageView removeAdIcon, styleIcon, exportIcon;
    /**
     * The same three ids appear in this list, in both listener switches and in onClick, so a new
     * product needs all four places.
     */
    ArrayList<String> skuIds;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initViews() {
        super.initViews();

        titleText = findViewById(R.id.title_tv);
        titleText.setSelected(true);
        removeAdLayout = findViewById(R.id.removead_llayout);
        styleLayout = findViewById(R.id.sixstyle_llayout);
        exportLayout = findViewById(R.id.export_llayout);
        restorePurchaseCard = findViewById(R.id.restorepurchase_cv);

        doneText = findViewById(R.id.done_tv);
        removeAdText = findViewById(R.id.removead_tv);
        removeAdPriceText = findViewById(R.id.removeadprice_tv);
        styleText = findViewById(R.id.sixstyle_tv);
        stylePriceText = findViewById(R.id.sixstyleprice_tv);
        exportText = findViewById(R.id.export_tv);
        exportPriceText = findViewById(R.id.exportprice_tv);
        removeAdIcon = findViewById(R.id.removead_iv);
        styleIcon = findViewById(R.id.sixstyle_iv);
        exportIcon = findViewById(R.id.export_iv);
        doneText.setOnClickListener(this);
        removeAdLayout.setOnClickListener(this);
        styleLayout.setOnClickListener(this);
        exportLayout.setOnClickListener(this);
        restorePurchaseCard.setOnClickListener(this);

    }

    @Override
    protected void initFormatters() {
        super.initFormatters();

        skuIds = new ArrayList<String>();
        skuIds.add("com.velrevio.quickresume.ads");
        skuIds.add("com.velrevio.quickresume.style");
        skuIds.add("com.velrevio.quickresume.export");


        setupBilling();


    }

    /**
     * Stores the BillingManager in the inherited activityHelper field; its listener callbacks
     * drive every price and ownership view on this screen.
     */
    private void setupBilling() {
        activityHelper = new BillingManager(this, skuIds, new BillingManager.BillingQueryListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, final List<? extends SkuDetails> skuDetailsList) {
                // Each returned detail is matched by getSku against the three ids; its row is made
                // visible and its title and price text are filled.
                for (SkuDetails details : skuDetailsList) {

                    for (String skuId : skuIds) {
                        // A null entry hides the remove-ads row whichever product it stood for,
                        // then logs and skips the entry.
                        if (details == null) {
                            removeAdLayout.setVisibility(View.GONE);
                            LogUtils.log(className, "skuDetails == null");
                            continue;
                        }
                        // keep only the part before the first parenthesis
                        String title = details.getTitle().split("\\(")[0];
                        String price = details.getPrice();

                        // A sku matching none of the cases changes no view.
                        switch (details.getSku()) {
                            case "com.velrevio.quickresume.ads":
                                removeAdLayout.setVisibility(View.VISIBLE);
                                removeAdText.setText(title);
                                removeAdPriceText.setText(price);

                                break;
                            case "com.velrevio.quickresume.style":
                                styleLayout.setVisibility(View.VISIBLE);
                                styleText.setText(title);
                                stylePriceText.setText(price);

                                break;
                            case "com.velrevio.quickresume.export":
                                exportLayout.setVisibility(View.VISIBLE);
                                exportText.setText(title);
                                exportPriceText.setText(price);
                                break;
                        }

                    }

                }
            }

            @Override
            public void onPurchasesResult(final List<? extends Purchase> purchases) {
                // The view updates are posted to the main thread because Android views may only be
                // changed there and the callback thread is not guaranteed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Purchase purchase : purchases) {
                            // A purchase can carry several skus, and each one updates its own
                            // icon.
                            for (String skuId : purchase.getSkus()) {
                                // state 1 shows the owned mark
                                if (purchase.getPurchaseState() == 1) {

                                    switch (skuId) {
                                        case "com.velrevio.quickresume.ads":
                                            removeAdIcon.setVisibility(View.VISIBLE);
                                            break;
                                        case "com.velrevio.quickresume.style":
                                            styleIcon.setVisibility(View.VISIBLE);
                                            break;
                                        case "com.velrevio.quickresume.export":
                                            exportIcon.setVisibility(View.VISIBLE);
                                            break;
                                    }
                                } else {
                                    switch (skuId) {
                                        case "com.velrevio.quickresume.ads":
                                            removeAdIcon.setVisibility(View.INVISIBLE);
                                            break;
                                        case "com.velrevio.quickresume.style":
                                            styleIcon.setVisibility(View.INVISIBLE);
                                            break;
                                        case "com.velrevio.quickresume.export":
                                            exportIcon.setVisibility(View.INVISIBLE);
                                            break;
                                    }


                                    LogUtils.log(className, "||||没有purchase");
                                }

                            }

                        }

                    }
                });

            }

            @Override
            public void onPurchaseUpdated(Purchase purchase) {

            }

            @Override
            public void onPurchaseCheckDone(boolean isPurchased) {

            }


        }, "inapp");


    }








    /**
     * The three product rows start a purchase for their fixed sku, with this activity hosting the
     * billing flow.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_tv:
                finish();
                break;

            case R.id.removead_llayout:
                activityHelper.launchPurchase("com.velrevio.quickresume.ads", this);
                break;
            case R.id.sixstyle_llayout:
                activityHelper.launchPurchase("com.velrevio.quickresume.style", this);
                break;
            case R.id.export_llayout:
                activityHelper.launchPurchase("com.velrevio.quickresume.export", this);
                break;
            case R.id.restorepurchase_cv:
                // Restore only asks activityHelper to refresh purchases; the icons change only
                // when onPurchasesResult is called.
                activityHelper.refreshPurchases(true);

                break;

            default:
                break;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_upgrade;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Releases the BillingManager created in setupBilling once the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        activityHelper.disconnect();
    }

}
