/*
 * Shows the paywall for one six-month subscription, plus a rewarded-video offer when the screen is
 * opened with extras. onCreate sets up the window and dialogs, then loadIntentExtras picks the
 * mode, creates the BillingManager and only then wires the click handlers that use it. The
 * subscribing and restoring flags record which button started a billing request, so only that
 * request's callback shows a dialog. In reward mode, the ad tips are refreshed on every resume and
 * the exit animation changes.
 */
package com.velrevio.quickresume.views.activity.setting

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.velrevio.quickresume.R
import com.velrevio.quickresume.utils.LogUtils
import com.velrevio.quickresume.utils.billing.BillingManager
import com.velrevio.quickresume.views.activity.QuickBaseActivity

/**
 * Subject:Activity to show pay page for pro version of this app
 */
class SubscribeActivity : QuickBaseActivity() {

    /**
     * Set whenever the activity is started with any extras bundle. It selects the reward layout,
     * the onResume refresh and the exit animation.
     */
    private var fromReward = false
    /**
     * Set by the subscribe tap and cleared when the matching purchase arrives, so later purchase
     * results stay silent.
     */
    protected var subscribing = false
    /**
     * Set by the restore tap and cleared in onPurchaseCheckDone, so only a restore the user asked
     * for shows a result dialog.
     */
    private var restoring = false
    private var rewardName = ""
    /**
     * Fallback price passed to the privacy page until onSkuDetailsResponse replaces it with the
     * store's price.
     */
    private var price = "USD $1.99"
    private var skuList = ArrayList<String>()
    /**
     * Assigned in initBilling. The subscribe and restore handlers call it, so initBilling must run
     * before initClickListeners.
     */
    private lateinit var payUtil: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)

        setFullScreen()
        initUtils()
        initErrorDialog()
        initCustomDialog()
        loadIntentExtras()
    }

    fun setFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Transparent status bar with dark icons
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    fun loadIntentExtras() {
        var extras = intent.extras

        if (extras != null) {
            // An extras bundle without the reWardName key still turns reward mode on.
            fromReward = true
            // A missing key gives an empty name, which matches no branch in updateAdTips.
            rewardName = extras.getString("reWardName", "")
            findViewById<CardView>(R.id.cv_activity_subscribe_watch).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llayout_activity_subscribe_log2).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llayout_activity_subscribe_log).visibility = View.GONE
        }

        initBilling()
        initClickListeners()
    }

    private fun updateAdTips() {
        var countTxt = ""
        // Each known name sets rewardType to 1, 0 or 2 and picks its texts. For example,
        // EMAILNUM_KEY with no stored value shows the count 10. An unknown name leaves rewardType
        // alone and blanks the watch tips.
        when (rewardName) {
            "EMAILNUM_KEY" -> {
                rewardType = 1
                findViewById<TextView>(R.id.tv_activity_subscribe_adtips).text = getString(R.string.Get5exprotchancesforfree)
                // Defaults are 10 for EMAILNUM_KEY and 0 for STYLE_KEY. Casting to Number accepts
                // either an Int or a Long.
                countTxt = String.format(getString(R.string.ExportAd), (spUtils.get("EMAILNUM_KEY", 10) as Number).toInt())
            }
            "STYLE_KEY" -> {
                rewardType = 0
                findViewById<TextView>(R.id.tv_activity_subscribe_adtips).text = getString(R.string.add10)
                countTxt = String.format(getString(R.string.StyleAd), (spUtils.get("STYLE_KEY", 0) as Number).toInt())
            }
            "Reward_Time" -> {
                rewardType = 2
                findViewById<TextView>(R.id.tv_activity_subscribe_adtips).text = getString(R.string.Remove48HourAdsforfree)
                countTxt = getString(R.string.free48)
            }
        }

        findViewById<TextView>(R.id.tv_activity_subscribe_watchtips).text = countTxt
        // Texts are dimmed to half opacity while no rewarded ad is loaded. onAdLoaded repeats this
        // check, so the offer brightens once an ad arrives.
        if (videoAdUtil.isRewardedAdLoaded()) {
            findViewById<TextView>(R.id.tv_activity_subscribe_wc).alpha = 1.0f
            findViewById<TextView>(R.id.tv_activity_subscribe_adtips).alpha = 1.0f
        } else {
            findViewById<TextView>(R.id.tv_activity_subscribe_wc).alpha = 0.5f
            findViewById<TextView>(R.id.tv_activity_subscribe_adtips).alpha = 0.5f
        }
    }

    fun initClickListeners() {
        // Close the dialog
        findViewById<ImageView>(R.id.iv_activity_subscribe_close).setOnClickListener {
            finish()
        }
        // Display an video ad
        findViewById<CardView>(R.id.cv_activity_subscribe_watch).setOnClickListener {
            // The tap does nothing while no ad is loaded.
            if (videoAdUtil.isRewardedAdLoaded()) {
                videoAdUtil.showRewardedAd()
            }
        }
        findViewById<CardView>(R.id.cv_activity_subscribe_sub).setOnClickListener {
            subscribing = true
            // Index 0 is the single six-month id that initBilling put in skuList.
            payUtil.launchPurchase(skuList[0], this)
        }
        findViewById<TextView>(R.id.tv_activity_subscribe_restore).setOnClickListener {
            restoring = true
            // The restore result comes back through onPurchaseCheckDone, where the restoring flag
            // is checked.
            payUtil.refreshPurchases(true)
        }
        findViewById<TextView>(R.id.tv_activity_subscribe_privacy).setOnClickListener {
            var extras = Bundle()
            extras.putInt("type", 0)
            // Type 0 makes PrivacyActivity fill its price texts. The price sent is either the
            // fallback or the store price, whichever is current.
            extras.putString("price", price)
            openActivity(PrivacyActivity::class.java, extras)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the stored counts and the ad state each time the screen comes back to the
        // front, for example after watching an ad.
        if (fromReward) updateAdTips()
    }

    override fun finish() {
        // The transition is overridden after super.finish(). Reward mode uses the default
        // animations, and the normal paywall uses the slide animations.
        super.finish()
        LogUtils.log(this.javaClass.name, "真假" + fromReward)
        if (fromReward) {
            overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out)
        } else {
            overridePendingTransition(R.anim.leftin, R.anim.rightout)
        }
    }

    private fun initBilling() {
        skuList = arrayListOf("subscription.com.links.resume.6month")

        payUtil = BillingManager(this, skuList, object : BillingManager.BillingQueryListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>) {
                // Views are only touched inside runOnUiThread, which keeps this correct whichever
                // thread BillingManager calls back on.
                runOnUiThread {
                    skuDetailsList.forEach {
                        when (it.sku) {
                            "subscription.com.links.resume.6month" -> {
                                findViewById<TextView>(R.id.tv_activity_subscribe_title).text = it.title
                                findViewById<TextView>(R.id.tv_activity_subscribe_price).text = it.price
                                // Saved so that the privacy page shows the store's price.
                                price = it.price
                            }
                        }
                    }
                }
            }

            override fun onPurchasesResult(purchases: List<Purchase>) {
                runOnUiThread {
                    purchases.forEach {
                        it.skus.forEach {
                            when (it) {
                                "subscription.com.links.resume.6month" -> {
                                    // Only a purchase started by the subscribe button shows the
                                    // dialog. The same product arriving from a restore or refresh
                                    // is ignored here.
                                    if (subscribing) {
                                        subscribing = false
                                        showErrorMessage(getString(R.string.Youhavegottheproversionandcanuseallfunctionsofthisapp))
                                        errorDialog.confirmView.setOnClickListener {
                                            errorDialog.dismiss()
                                            finish()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onPurchaseUpdated(purchase: Purchase) {
            }

            override fun onPurchaseCheckDone(success: Boolean) {
                // Success switches to the success title and tip. On confirm, success closes the
                // screen, while failure keeps it open.
                if (restoring) {
                    restoring = false
                    runOnUiThread {
                        var title = getString(R.string.Restorefailed)
                        var tip = getString(R.string.PleasepurchasetheappfirstPaidcustomerswillnotbechargedagain)
                        if (success) {
                            title = getString(R.string.Restoresuccess)
                            tip = getString(R.string.Youcoulduseallfeaturesnow)
                        }
                        errorDialog.titleView.text = title
                        showErrorMessage(tip)
                        errorDialog.confirmView.setOnClickListener {
                            errorDialog.dismiss()
                            if (success) finish()
                        }
                    }
                }
            }

        }, BillingClient.SkuType.SUBS)
    }

    /**
     * Same alpha rule as in updateAdTips, applied when an ad finishes loading.
     */
    override fun onAdLoaded() {
        if (videoAdUtil.isRewardedAdLoaded()) {
            findViewById<TextView>(R.id.tv_activity_subscribe_wc).alpha = 1.0f
            findViewById<TextView>(R.id.tv_activity_subscribe_adtips).alpha = 1.0f
        } else {
            findViewById<TextView>(R.id.tv_activity_subscribe_wc).alpha = 0.5f
            findViewById<TextView>(R.id.tv_activity_subscribe_adtips).alpha = 0.5f
        }
    }

    override fun onRewarded() {
        super.onRewarded()
        // After the reward, dismissing the dialog also closes the screen.
        errorDialog.confirmView.setOnClickListener {
            errorDialog.dismiss()
            finish()
        }
    }
}
