// Stand-in for the Google Mobile Ads SDK's interstitial, which is not served here: a request
// loads an ad at once, and showing it draws nothing.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
}

class InterstitialAd private constructor() {
    fun show(activity: Activity) {}

    companion object {
        /**
         * Never fails, unlike the SDK, which can call onAdFailedToLoad.
         */
        @JvmStatic fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: InterstitialAdLoadCallback) =
            callback.onAdLoaded(InterstitialAd())
    }
}
