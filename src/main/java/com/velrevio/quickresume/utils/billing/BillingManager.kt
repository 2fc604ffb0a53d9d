/*
 * Wraps a Google Play BillingClient for a fixed list of skus of one billing type. Construction
 * connects at once, and a successful connection starts a details query and a purchases query.
 * Purchases from the update listener or from refreshPurchases go through handlePurchase. It
 * reports them to the BillingQueryListener, acknowledges them when needed and stores token data in
 * SharedPreferences named after the package. launchPurchase fetches details for one sku and starts
 * the purchase flow; non-INAPP types go through launchBillingFlow, which replaces a held
 * subscription when exactly one matches. queryPurchases consumes every held purchase and clears
 * the stored tokens.
 */
package com.velrevio.quickresume.utils.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.velrevio.quickresume.R
import com.velrevio.quickresume.utils.LogUtils
import com.velrevio.quickresume.utils.Md5Utils

/**
 * skuList and billintType replace the field defaults below, and all results reach the caller
 * through queryListener, with no further setup call needed.
 */
class BillingManager(
    context: Context,
    skuList: ArrayList<String>,
    queryListener: BillingQueryListener,
    billintType: String
) {
    private val context: Context
    private lateinit var billingClient: BillingClient
    private var skuList = arrayListOf("android.test.purchased")
    private var billingType = BillingClient.SkuType.INAPP
    /**
     * Cache of the latest details query that returned OK; written by querySkuDetails and
     * launchPurchase, read only by launchPurchase.
     */
    private var skuDetailsList: ArrayList<SkuDetails>? = null
    private var tag = ""
    /**
     * Holds the list from the most recent onPurchasesUpdated call; refreshPurchases does not fill
     * it, so launchBillingFlow sees only purchases delivered through the update listener.
     */
    private val purchaseList = ArrayList<Purchase>()
    private val queryListener: BillingQueryListener
    private lateinit var billingListener: PurchasesUpdatedListener
    private val preferences: SharedPreferences
    /**
     * One editor shared by savePurchase and clearPurchaseToken; each of them commits its own
     * changes.
     */
    private val prefsEditor: SharedPreferences.Editor


    init {
        this.queryListener = queryListener
        this.context = context
        this.skuList = skuList
        billingType = billintType
        tag = (javaClass.name)
        preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        prefsEditor = preferences.edit()
        // Runs last because the connection callbacks use queryListener, skuList and prefsEditor,
        // which must already be assigned.
        setupBillingClient()
    }

    private fun setupBillingClient() {
        billingListener =
            object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
                    // Replaced on every update, so an error or cancel result empties it.
                    purchaseList.clear()
                    if (list != null) {
                        purchaseList.addAll(list)
                    }

                    when {
                        // An OK result with a null list fails this branch and falls through to the
                        // error log below.
                        billingResult
                            .responseCode == BillingClient.BillingResponseCode.OK && list != null -> {
                            // logged under the listener's own class name
                            LogUtils.log(javaClass.name, "有商品信息" + list.size)
                            for (purchase in list) {
                                handlePurchase(purchase)
                            }
                        }
                        billingResult
                            .responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                            // the user cancelled: nothing to do
                        }
                        else -> {
                            // Handle any other error codes错误信息
                            LogUtils
                                .log(
                                    tag,
                                    "Handle any other error codes错误信息==" + billingResult
                                        .debugMessage
                                )
                        }
                    }
                }
            }
        // enablePendingPurchases lets purchases arrive in PENDING state, which handlePurchase
        // treats by clearing stored tokens.
        billingClient = BillingClient
            .newBuilder(context).enablePendingPurchases().setListener(billingListener).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {

            }

            // On OK, the details query and the purchases query start together with no ordering
            // between their callbacks; on failure the debug message is shown as a toast.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    querySkuDetails()
                    refreshPurchases()
                } else {
                    val msg: String = billingResult.debugMessage
                    showToast(msg)
                }
            }
        })
    }

    /**
     * Query sku details 查询商店中的商品
     */
    private fun querySkuDetails() {
        LogUtils.log(tag, "开始查询" + skuList.size + "|||")
        val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
        skuDetailsParamsBuilder.setSkusList(skuList).setType(billingType)
        // The listener receives every response, whatever its code, but the cache is replaced only
        // on OK, so a failed query keeps the earlier cached list.
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
            SkuDetailsResponseListener { billingResult, list ->
                queryListener.onSkuDetailsResponse(billingResult, list!!)
                if (billingResult.responseCode == BillingClient.BillingResponseCode
                    .OK
                ) {
                    skuDetailsList = list as ArrayList<SkuDetails>
                    LogUtils.log(tag, "查询sku成功" + list.size + "|||" + billingResult.debugMessage)
                }
            })
    }

    /**
     * Queries details for this one sku instead of trusting the cache; if that query fails, a cache
     * left from an earlier OK query is still searched.
     */
    fun launchPurchase(purchase: String, activity: Activity) {
        val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
        LogUtils.log(tag, "开始购买$purchase|||$billingType")
        skuDetailsParamsBuilder.setSkusList(arrayListOf(purchase))
            .setType(billingType)
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
            SkuDetailsResponseListener { billingResult, list ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode
                    .OK
                ) {
                    skuDetailsList = list as ArrayList<SkuDetails>
                }
                // Null only while no details query has ever returned OK.
                if (skuDetailsList != null) {
                    try {
                        val array: SkuDetails
                        val arrayGoods = ArrayList<SkuDetails>()
                        for (skuDetails in skuDetailsList!!) {
                            if (skuDetails.sku == purchase) {
                                arrayGoods.add(skuDetails)
                            }
                        }
                        // first() throws when no cached entry matches the sku, which the catch
                        // below turns into the connection toast.
                        array = arrayGoods.first()
                        // INAPP products launch directly; any other type goes through
                        // launchBillingFlow so an existing subscription can be replaced.
                        if (billingType == BillingClient.SkuType.INAPP) {
                            val billingFlowParams =
                                BillingFlowParams.newBuilder()
                                    .setSkuDetails(array)
                                    .build()
                            val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams)
                            LogUtils.log(
                                tag,
                                "购买信息" + responseCode.debugMessage + "|||" + responseCode.responseCode + "|||sku数据" + array
                                    .originalJson + "|||"
                            )

                        } else launchBillingFlow(array, activity)
                    } catch (e: Exception) {
                        showToast(context.getString(R.string.CannotconnecttointernetpleasechecksettingsforcellulardataorWiFi))
                    }

                } else {
                    showToast(context.getString(R.string.CannotconnecttointernetpleasechecksettingsforcellulardataorWiFi))
                }
            })
    }

    /**
     * Launch the billing flow
     *
     * @param skuDetails the sku details of the product
     */
    fun launchBillingFlow(skuDetails: SkuDetails, activity: Activity) {
        // already contains subscriptions
        val toSubUpdate = ArrayList<Purchase>()
        // Collects purchases holding any sku from skuList, without duplicates. Example:
        // purchaseList has one purchase with skus [m1] and skuList is [m1, y1], so toSubUpdate
        // ends with size 1.
        for (purchase in purchaseList) {
            for (s in skuList) {
                val skDynamic = purchase.skus
                for (s2 in skDynamic) {
                    if (s2 == s) {
                        if (!toSubUpdate.contains(purchase)) {
                            toSubUpdate.add(purchase)
                        }
                    }
                }
            }
        }
        LogUtils.log(tag, "已有订阅数量" + toSubUpdate.size)
        val billingParamsBuilder =
            BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)

        // Exactly one held subscription is replaced through its purchase token; with zero, or two
        // or more, a plain purchase flow starts.
        if (toSubUpdate.size == 1) {
            billingParamsBuilder.setSubscriptionUpdateParams(
                BillingFlowParams
                    .SubscriptionUpdateParams
                    .newBuilder().setOldSkuPurchaseToken(toSubUpdate[0].purchaseToken).build()
            )
            val responseCode = billingClient.launchBillingFlow(activity, billingParamsBuilder.build())
            if (responseCode.responseCode == BillingClient
                    .BillingResponseCode.OK
            ) {
                LogUtils.log(tag, "成功")
            } else {
                // Handle the error.
                LogUtils
                    .log(tag, "Problem getting purchases: Billing failed: + " + responseCode.debugMessage)
            }
        } else {
            val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                .build()
            val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams)
            LogUtils.log(
                tag,
                "购买信息" + responseCode.debugMessage + "|||" + responseCode.responseCode + "|||sku数据" + skuDetails.originalJson + "|||"
            )
        }
    }

    /**
     * Handling a purchase 运行购买
     *
     * @param purchase the purchase to handle
     */
    private fun handlePurchase(purchase: Purchase) {
        LogUtils.log(tag, "商品状态" + purchase.purchaseState)
        // Any state other than PURCHASED or PENDING is only logged.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            LogUtils.log(tag, "购买成功或已购买" + purchase.isAcknowledged + "|||" + purchase.isAutoRenewing)
            // Process the purchase.
            queryListener.onPurchasesResult(
                arrayListOf(purchase)
            )
            // For an unacknowledged purchase, prefs are written only after the acknowledge
            // callback returns OK; a failed acknowledge saves nothing.
            if (!purchase.isAcknowledged) {

                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams.build()
                ) { billingResult ->
                    if (billingResult.responseCode == BillingClient
                            .BillingResponseCode.OK
                    ) {
                        savePurchase(purchase)
                    }
                }
            } else {
                // In this branch onPurchasesResult runs a second time for the same purchase, so
                // listeners should tolerate repeats.
                queryListener.onPurchasesResult(
                    arrayListOf(purchase)
                )
                savePurchase(purchase)
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {

            // A pending purchase removes the stored Token key of each of its skus; the Adkey and
            // purchaseDate values stay.
            val toSubUpdate = purchase.skus

            for (s in toSubUpdate) {
                clearPurchaseToken(s)
            }
        }
    }

    private fun showToast(msg: String) {
        val toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    fun disconnect() {
        billingClient.endConnection()
    }

    /**
     * 保存购买信息到SharedPreferences
     *
     * @param purchase the purchase to save
     */
    fun savePurchase(purchase: Purchase) {
        // Concatenates package name, Build.SERIAL, Build.DEVICE and the purchase token, then
        // passes the result through Md5Utils.md5 twice, which ties the stored value to this
        // device.
        val md5Token =
            Md5Utils.md5(
                Md5Utils.md5(
                    context
                        .packageName + Build
                        .SERIAL + Build.DEVICE + purchase
                        .purchaseToken
                )
            )
        val skDynamic = purchase.skus
        for (it in skDynamic) {
            val gift = it
            // For sku "pro" this writes "proToken" and "proAdkey"; purchaseDate is one shared key,
            // so the last purchase saved sets it.
            prefsEditor.putString("${gift}Token", purchase.purchaseToken)
            prefsEditor.putString("${gift}Adkey", md5Token)
            prefsEditor.putLong("purchaseDate", purchase.purchaseTime)
        }
        // commit writes synchronously on the calling thread, here the billing callback thread.
        prefsEditor.commit()

    }

    /**
     * 清除购买数据
     *
     * @param purchaseName the sku whose token is cleared
     */
    fun clearPurchaseToken(purchaseName: String) {
        // Putting null for a string removes the key; the matching Adkey entry is left in place.
        prefsEditor.putString(
            "${purchaseName}Token",
            null
        )
        prefsEditor.commit()

    }

    /**
     * Only an OK consume clears the tokens and notifies onPurchaseUpdated; a failed consume
     * changes nothing.
     */
    private fun consumePurchase(purchase: Purchase) { // 消耗订阅项
        val consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.consumeAsync(consumeParams
        ) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                val toSubUpdate = purchase.skus
                for (s in toSubUpdate) {
                    clearPurchaseToken(s)
                }
                queryListener.onPurchaseUpdated(purchase)
            }
        }
    }

    /**
     * 消耗已购商品并清除本地购买数据
     */
    fun queryPurchases() {
        // Reads the client's cached purchases synchronously, and each consume then finishes
        // asynchronously.
        val purchasesResult2 = billingClient.queryPurchases(billingType)
        val purchases = purchasesResult2.purchasesList!!
        for (purchase in purchases) {
            consumePurchase(purchase)
        }

        // Tokens for every sku are cleared right away, before any consume callback has reported.
        for (s in skuList) {
            clearPurchaseToken(s)
        }
    }

    /**
     * Receives billing query and purchase results.
     */
    interface BillingQueryListener {
        /**
         * Called for every details query started from a successful connection, whatever the
         * response code.
         */
        fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>)
        /**
         * Receives a one-element list for each purchase in the PURCHASED state.
         */
        fun onPurchasesResult(purchases: List<Purchase>)
        /**
         * Called after a consume returns OK, once the local tokens are cleared.
         */
        fun onPurchaseUpdated(purchase: Purchase)
        /**
         * true only when feedback was requested and purchases exist; false when none exist or the
         * query fails, even if feedback is false.
         */
        fun onPurchaseCheckDone(hadPurchased: Boolean)

    }

    /**
     * 谷歌服务器查询购买数据
     *
     * @param feedback true，返回情况给想使用的界面
     */
    fun refreshPurchases(feedback: Boolean = false) {
        // Asks Play for current purchases of billingType and runs each through handlePurchase;
        // when the list is empty, the stored tokens of all skus in skuList are removed.
        billingClient
            .queryPurchasesAsync(billingType, PurchasesResponseListener { billingResult, purchasesList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode
                        .OK
                ) {
                    LogUtils.log(
                        tag,
                        billingResult
                            .debugMessage + "|||查询Purchase信息Ok,数据量==" + purchasesList.size + "|||" + billingType
                    )
                    // With feedback false and purchases present, onPurchaseCheckDone is not
                    // called.
                    if (purchasesList.size > 0) {
                        for (purch in purchasesList) {
                            handlePurchase(purch)

                        }
                        if (feedback) {
                            LogUtils.log(tag, "反馈" + feedback)
                            queryListener.onPurchaseCheckDone(true)
                        }
                    } else {
                        queryListener.onPurchaseCheckDone(false)
                        for (s in skuList) {
                            clearPurchaseToken(s)
                        }
                    }
                } else {
                    queryListener.onPurchaseCheckDone(false)
                    LogUtils.log(tag, billingResult.debugMessage)
                }
            })
    }


}
