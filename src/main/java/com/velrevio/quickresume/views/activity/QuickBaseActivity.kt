/*
 * A base activity that runs a rewarded-video flow. initUtils creates the prefs store and ad
 * manager, registers this activity as the ad listener and builds the watch-video dialog, so it
 * must run before showRewardAd or any ad callback. showRewardAd either opens SubscribeActivity or
 * fills the dialog for one of three reward names and stores the matching rewardType. Tapping the
 * dialog's watch row asks AdManager to show the ad, and onRewarded later reads rewardType to
 * update the matching preference. initErrorDialog must also run before a reward arrives, because
 * onRewarded writes into errorDialog.
 */
package com.velrevio.quickresume.views.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velrevio.quickresume.R
import com.velrevio.quickresume.constant.Constants
import com.velrevio.quickresume.utils.AdManager
import com.velrevio.quickresume.utils.DialogHelper
import com.velrevio.quickresume.utils.PrefsStore
import com.velrevio.quickresume.utils.SystemUtils
import com.velrevio.quickresume.views.activity.setting.SubscribeActivity

open class QuickBaseActivity : AppCompatActivity(), AdManager.AdListener {
    lateinit var videoDialog: AlertDialog
    /**
     * Set by showVideoDialog and read by onRewarded. It keeps its previous value when the reward
     * name matches none of the three keys.
     */
    var rewardType = 0
    lateinit var videoDialogView: View
    lateinit var adTipsTv: TextView
    lateinit var watchVideoTv: TextView
    lateinit var watchLLayout: LinearLayout
    lateinit var closeAdIv: ImageView
    lateinit var spUtils: PrefsStore
    lateinit var videoAdUtil: AdManager
    lateinit var errorDialog: DialogHelper.OneButtonDialog
    lateinit var customDialog: DialogHelper.TwoButtonDialog

    /**
     * Must run before initVideoDialog's click handlers or showVideoDialog use videoAdUtil.
     */
    fun initUtils() {
        spUtils = PrefsStore(this)
        videoAdUtil = AdManager(this)
        videoAdUtil.setListener(this)
        initVideoDialog()
    }

    /**
     * 初始化看视频对话框
     */
    open fun initVideoDialog() {
        // The view is inflated with a null parent, so the dialog attaches it only through setView.
        videoDialogView =
            layoutInflater.inflate(R.layout.dialog_videoadlayout_new, null)
        // The dialog is not cancelable, so the back key does nothing; only the close icon or the
        // watch row dismisses it.
        videoDialog = AlertDialog.Builder(
            this, R.style.dialogNoBg
        ).setView(videoDialogView).setCancelable(false).create()
        watchVideoTv = videoDialogView.findViewById(R.id.watchvideo_tv)
        closeAdIv = videoDialogView.findViewById(R.id.closedialog_iv)
        watchLLayout = videoDialogView.findViewById(R.id.watchvideo_llayout)
        adTipsTv = videoDialogView.findViewById(R.id.adtips_tv)

        //将弹窗和取消与监听绑定
        closeAdIv.setOnClickListener {
            videoDialog.dismiss()
        }
        //看视频
        watchLLayout.setOnClickListener {
            // The dialog closes before the ad is requested. When no ad is loaded, showVideoDialog
            // only dims this row and does not disable it, so a tap still reaches showRewardedAd.
            videoDialog.dismiss()
            videoAdUtil.showRewardedAd()
        }
    }

    /**
     * 执行看广告流程
     */
    fun showRewardAd(reWardName: String, toSubscribe: Boolean) {
        // When toSubscribe is true, no ad is offered. The reward name is passed to SubscribeActivity
        // under "reWardName".
        if (toSubscribe) {
            val bundle = Bundle()
            bundle.putString("reWardName", reWardName)
            // A throwaway SubscribeActivity instance is built only to get its Class.
            openActivity(SubscribeActivity().javaClass, bundle)
            // Runs after startActivity so the custom enter and exit animations apply to this
            // transition.
            overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first)
        } else {
            showVideoDialog(reWardName)
        }
    }

    fun initErrorDialog() {
        val dialogHelper = DialogHelper()

        errorDialog = dialogHelper.createNoteDialog(this)
        errorDialog.confirmView.setText(getString(R.string.OK))
        errorDialog.confirmView.setOnClickListener{
            errorDialog.dismiss()
        }
    }

    /**
     * 设置奖励类型并显示看视频对话框（0：STYLE_KEY；1：加入导出次数；2：增加去广告时间）
     */
    private fun showVideoDialog(rewardName: String) {
        watchVideoTv.setText(getString(R.string.WATCHVIDEO))
        when (rewardName) {
            "STYLE_KEY" -> {
                rewardType = 0
                adTipsTv.setText(this.getString(R.string.add10))
            }
            "EMAILNUM_KEY" -> {
                rewardType = 1
                adTipsTv.setText(this.getString(R.string.Get5exprotchancesforfree))
            }
            "Reward_Time" -> {
                rewardType = 2
                adTipsTv.setText(this.getString(R.string.Remove48HourAdsforfree))
            }
        }
        // Half alpha signals that no rewarded ad is ready yet.
        if (videoAdUtil.isRewardedAdLoaded()) {
            watchLLayout.setAlpha(1.0f)
        } else {
            watchLLayout.setAlpha(0.5f)
        }
        videoDialog.show()
    }

    open fun openActivity(activityClass: Class<out Activity>, bundle: Bundle?) {
        val intent = Intent()
        bundle?.let { intent.putExtras(it) }
        intent.setClass(this, activityClass)
        startActivity(intent)
    }

    override fun onAdLoaded() {
    }

    override fun onRewarded() {
        errorDialog.titleView.setText(getString(R.string.Congratulations))
        when (rewardType) {
            0 -> {
                // Reading through Number accepts a stored Int or Long. For example, a stored 3
                // becomes 5.
                var upValue = (spUtils["STYLE_KEY", 0] as Number).toInt()
                upValue += 2
                spUtils.put("STYLE_KEY", upValue)
                showErrorMessage(getString(R.string.havegetlog))
            }
            1 -> {
                // With nothing stored, the default 10 plus 5 stores 15.
                var upEmailValue = (spUtils["EMAILNUM_KEY", 10] as Number).toInt()
                upEmailValue += 5
                spUtils.put("EMAILNUM_KEY", upEmailValue)
                showErrorMessage(getString(R.string.Youhavegot1exportchance))
            }
            2 -> {
                var upTimeValue = (spUtils["Reward_Time", 0L] as Number).toLong()
                // A nonzero value is an end time that has not expired yet, because onResume zeroes
                // past ones, so another 48 hours stacks onto it. Zero starts a fresh window from
                // now and records its start in Reward_StartAdTime.
                upTimeValue = if (upTimeValue != 0L) {
                    upTimeValue + 172800000L // 48小时
                } else {
                    val watchTime = System.currentTimeMillis()
                    spUtils.put("Reward_StartAdTime", watchTime)
                    watchTime + 172800000L // 48小时
                }
                // These global flags are cleared right away, without waiting for onResume.
                Constants.showInterstitialAd = false
                Constants.Have_AdFlag = false
                spUtils.put("Reward_Time", upTimeValue)
                showErrorMessage(getString(R.string.get48))
            }
        }
    }

    fun showErrorMessage(message:String) {
        errorDialog.contentView.setText(message)
        // Passes the dialog with centered gravity, 0.7f, and zero for the remaining values.
        SystemUtils.setDialogPosition(this,
            errorDialog.dialog,
            intArrayOf(Gravity.CENTER),
            0.7f,
            0f,
            0f,
            0f)
    }

    override fun onResume() {
        super.onResume()
        //点击后退按钮回来，和点击home回来后，会走onResume();
        try {
            //如果设置的时间已过期，重置为0
            val rewardTime = (spUtils["Reward_Time", 0L] as Number).toLong()

            // Any exception is swallowed here, including reading spUtils before initUtils has run,
            // so resuming never fails on this check.
            val watchTime = System.currentTimeMillis()
            // The comparison is strict, so an end time equal to now is kept. A stored 0 is also
            // rewritten to 0 on every resume.
            if (watchTime > rewardTime) {
                spUtils.put("Reward_Time", 0L)
            }
        } catch (e: Exception) {
        }
    }

    open fun initCustomDialog() {
        val dialogHelper = DialogHelper()
        customDialog = dialogHelper.createDownloadDialog(this)
        // Only the right button gets a listener here; the caller sets the left button's action.
        customDialog.rightView.setOnClickListener{
            customDialog.dismiss()
        }
    }

    fun showCustomDialog(titleText:String, contentText:String, leftText:String, rightText:String) {
        // Requires initCustomDialog to have run, because customDialog is lateinit.
        customDialog.titleView.text = titleText
        customDialog.contentView.text = contentText
        customDialog.leftView.setText(leftText)
        customDialog.rightView.setText(rightText)
        SystemUtils.setDialogPosition(this,
            customDialog.dialog,
            intArrayOf(Gravity.CENTER),
            0.7f,
            0f,
            0f,
            0f)
    }
}
