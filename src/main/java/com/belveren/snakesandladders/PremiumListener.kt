/*
 * Receives BillingManager's verdict: granted while ads show, removed once the purchase is owned.
 */
package com.belveren.snakesandladders

/**
 * Told by BillingManager whether ads are shown (granted) or the remove-ads purchase is owned
 * (removed).
 */
interface PremiumListener {
    fun onPremiumGranted()
    fun onPremiumRemoved()
}
