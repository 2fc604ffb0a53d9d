/*
 * Keeps one rewarded ad per Activity loading in the background and shows it on demand. The
 * constructor starts the first load, and both a failed load and the closing of a shown ad start a
 * fresh load that replaces rewardedAd. Callers register an AdListener to hear when an ad is ready
 * and when the user earns the reward. They can poll isRewardedAdLoaded before calling
 * showRewardedAd.
 */
package com.velrevio.quickresume.utils

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdManager {

    private val className = this.javaClass.name

    private lateinit var rewardedAd: RewardedAd
    lateinit var loadCallback : RewardedAdLoadCallback
    var activity: Activity
    private var listener: AdListener? = null

    /**
     * activity must be set before loadAd runs, because the new ad is built against it.
     */
    constructor(mActivity: Activity) {
        this.activity = mActivity
        this.rewardedAd = loadAd()
    }

    fun getClassName(): String {
        return className
    }


    fun getListener(): AdListener? {
        return listener
    }

    /**
     * 加载广告
     */
    private fun loadAd():RewardedAd{
        var mRewardedAd = RewardedAd(activity,"ca-app-pub-0000000000000000/0000000000")
        loadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdFailedToLoad(error: Int) {
                LogUtils.log(getClassName(), "FailedToLoad")
                // Each failure at once creates and loads a new ad, so loading repeats until one
                // succeeds.
                rewardedAd = loadAd() //重新加载
            }

            override fun onRewardedAdLoaded() {
                LogUtils.log(getClassName(), "loaded")
                // A listener set after this fires misses the event, so isRewardedAdLoaded is the
                // way to check a load that has already finished.
                getListener()?.onAdLoaded()
            }
        }
        mRewardedAd.loadAd(AdRequest.Builder().build(),loadCallback)
        LogUtils.log(className, "执行")
        return mRewardedAd
    }


    /**
     * 显示广告
     */
    fun showRewardedAd(){
        // Nothing happens when no ad has finished loading yet.
        if (rewardedAd.isLoaded) {
            rewardedAd.show(activity, object: RewardedAdCallback() {
                override fun onUserEarnedReward(reward: RewardItem) {
                    LogUtils.log(getClassName(),"Reward")
                    getListener()?.onRewarded()
                }

                override fun onRewardedAdClosed() {
                    rewardedAd = loadAd() //重新加载
                }

                override fun onRewardedAdOpened() {

                }
                override fun onRewardedAdFailedToShow(errorCode: Int) {

                }
            })
        }
    }

    //检测广告是否加载成功
    fun isRewardedAdLoaded():Boolean{
        return rewardedAd.isLoaded
    }

    //事件处理
    fun setListener( listener: AdListener) {
        this.listener = listener
    }

    //广告回调接口
    public interface AdListener {
        fun onRewarded() // 获取奖励后的操作
        fun onAdLoaded() // 广告加载了后的操作
    }
}
