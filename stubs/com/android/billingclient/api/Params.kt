// Stand-in for Google Play billing's request parameters: see BillingClient.kt.
package com.android.billingclient.api

class SkuDetailsParams(val skuType: String, val skusList: List<String>) {
    class Builder {
        private var skuType = ""
        private var skusList = emptyList<String>()
        fun setType(type: String) = apply { skuType = type }
        fun setSkusList(skus: List<String>) = apply { skusList = skus }
        fun build() = SkuDetailsParams(skuType, skusList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(details: SkuDetails) = apply { skuDetails = details }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(token: String) = apply { purchaseToken = token }
        /**
         * An unset token builds here with an empty string, while Play Billing's builder throws
         * IllegalArgumentException.
         */
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

