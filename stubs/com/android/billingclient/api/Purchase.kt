// Stand-in for Google Play billing's purchase and product records: see BillingClient.kt.
package com.android.billingclient.api

class Purchase(val packageName: String, val purchaseState: Int, val purchaseToken: String) {
    var isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class SkuDetails(val sku: String, val price: String)
