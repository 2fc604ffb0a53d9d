/*
 * Shows the subscription terms page, filling its price and terms texts from the intent extras that
 * SubscribeActivity sends. onCreate runs in a fixed order: it sets the layout, makes the window
 * draw under a transparent status bar, fills the texts, and then pads the top and builds the title
 * bar.
 */
package com.velrevio.quickresume.views.activity.setting

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.velrevio.quickresume.R
import com.velrevio.quickresume.views.activity.QuickBaseActivity

class PrivacyActivity : QuickBaseActivity() {

    private var mTitle = ""
    private var price = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before loadPriceFromIntent and initViews, which look up views in this layout
        // with findViewById.
        setContentView(R.layout.activity_privacy)

        setFullScreen()
        loadPriceFromIntent()
        initViews()
    }

    fun loadPriceFromIntent() {
        var extras = intent.extras
        if (extras != null) {
            // Only type 0 fills the texts; with any other type, or with no extras, all three views
            // keep the layout's own text.
            if (extras.getInt("type", 0) == 0) {
                price = extras.getString("price", "")
                // An empty or missing price leaves the first two texts as they are, while the
                // third text below is still set.
                if (price.isNotEmpty()) {
                    findViewById<TextView>(R.id.tv_activity_pricacy_1).text = getString(
                        R.string.Purchaseasemiannualsubscriptiontoallfeaturesfor, price
                    )
                    findViewById<TextView>(R.id.tv_activity_pricacy_2).text = getString(
                        R.string.Oncesubscribesyouraccountwillbechargedforforrenewalwithin24hourspriortotheendofcurrentperiod, price
                    )
                }

                // The third text takes only the app's name as its format argument, so it does not
                // depend on the price.
                findViewById<TextView>(R.id.tv_activity_pricacy_3).text =
                    getString(
                        R.string.BycompletingyoursubscriptionyouagreetosTermofUsePrivacyPolicy,
                        getString(R.string.QuickResume)
                    )
            }
        }
    }

    fun initViews() {
        setStatusBarHeight(findViewById(R.id.status_llayout))
        initTitleBar()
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

    /**
     * Sets the placeholder layout's height to the system status bar height, so content starts
     * below the transparent bar that setFullScreen lets the window draw under.
     */
    fun setStatusBarHeight(layout: LinearLayout) {
        val resources = resources
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusLayoutParams = layout.layoutParams
        statusLayoutParams.height = resources.getDimensionPixelSize(resourceId)
        layout.layoutParams = statusLayoutParams
    }

    /**
     * The right icon is hidden, and tapping the left area closes the page.
     */
    private fun initTitleBar() {
        mTitle = getString(R.string.PrivacyPolicy)
        findViewById<ImageView>(R.id.titleright_iv).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.titletoolbar_tv).text = mTitle
        findViewById<TextView>(R.id.titleleft_tv).text = getString(R.string.Back)
        findViewById<ImageView>(R.id.titleleft_iv).setImageDrawable(resources.getDrawable(R.drawable.home_nav_btn_left2x))
        findViewById<LinearLayout>(R.id.titleleft_llayout).setOnClickListener { finish() }
    }
}
