/*
 * Bridges Play billing and the PremiumListener. connect() queries owned in-app purchases once
 * setup succeeds. purchase() looks up the product and launches the store's purchase flow, whose
 * outcome arrives in onPurchasesUpdated(). Both paths end in owns() and report(), and report()
 * switches to the UI thread before calling the listener. The client is built at construction with
 * this object as its purchase listener, connect() must run before any query, and destroy() ends
 * the connection.
 */
package com.belveren.snakesandladders

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Connects to Play billing, tells the listener whether the remove-ads product is owned, and buys
 * it. Listener calls run on the main thread.
 */
class BillingManager(
    private val activity: Activity,
    private val listener: PremiumListener,
    private val productId: String
) : PurchasesUpdatedListener {
    private val billingClient =
        BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()

    fun connect() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A failed setup reports nothing, so the listener keeps whatever state it had.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
                val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                // When the query succeeds, not owning the product gives report(false), which calls
                // onPremiumGranted.
                billingClient.queryPurchasesAsync(params) { result, purchases ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) report(owns(purchases))
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    fun purchase() {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        // With no product details returned, flowProducts is empty and no purchase screen opens.
        billingClient.queryProductDetailsAsync(params) { _, productDetails ->
            val flowProducts = productDetails.map {
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(it).build()
            }
            if (flowProducts.isNotEmpty()) activity.runOnUiThread {
                billingClient.launchBillingFlow(
                    activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(flowProducts).build()
                )
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Only a successful update that includes the owned product reports; a cancelled or failed
        // purchase calls no listener method.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null && owns(purchases))
            report(true)
    }

    /**
     * A pending purchase has another state, so it does not count as owned.
     */
    private fun owns(purchases: List<Purchase>) =
        purchases.any { productId in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED }

    private fun report(owned: Boolean) = activity.runOnUiThread {
        if (owned) listener.onPremiumRemoved() else listener.onPremiumGranted()
    }

    fun destroy() {
        billingClient.endConnection()
    }
}
