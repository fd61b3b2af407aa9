// Stand-in for Google Play billing, which no registry here serves: only the members OneMod calls.
// It answers unpaid: the connection is OK, there are no purchases and no listed product, and a billing
// flow ends with no purchase. Only a test's own call lists a product, adds a purchase or completes a flow.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val OK = 0
        const val ERROR = 6
    }

    object SkuType {
        const val SUBS = "subs"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    /** The flow that launchBillingFlow started and no test has completed. */
    var launchedFlow: BillingFlowParams? = null
        private set

    fun startConnection(listener: BillingClientStateListener) =
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))

    fun queryPurchases(skuType: String) = PurchasesResult(BillingResult(BillingResponseCode.OK), purchases.toList())

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK),
            listedSkus.filter { it.sku in params.skusList })

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        launchedFlow = params
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        if (acknowledgeResponseCode == BillingResponseCode.OK) {
            purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        }
        listener.onAcknowledgePurchaseResponse(BillingResult(acknowledgeResponseCode))
    }

    /** A test's call: the store reports the open flow as ended with this purchase. */
    fun completeBillingFlow(purchase: Purchase) {
        launchedFlow = null
        purchases += purchase
        purchasesUpdatedListener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
    }

    companion object {
        /** What the store holds; empty unless a test fills it. */
        val purchases = mutableListOf<Purchase>()
        val listedSkus = mutableListOf<SkuDetails>()
        var acknowledgeResponseCode = BillingResponseCode.OK

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase?>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
