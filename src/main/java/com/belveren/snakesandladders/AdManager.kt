/*
 * Holds at most one loaded interstitial ad. load() requests an ad and stores it only when loading
 * succeeds. showAd() shows the stored ad, drops it and requests the next one, so each ad is shown
 * once.
 */
package com.belveren.snakesandladders

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Keeps one interstitial ad loaded and shows it when a game ends.
 */
class AdManager(private val context: Context) {
    private var interstitialAd: InterstitialAd? = null

    fun load() {
        InterstitialAd.load(context, "ca-app-pub-3940256099942544/1033173712", AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }
            })
    }

    fun showAd(activity: Activity) {
        // Nothing is shown, and nothing requested, until an ad has loaded.
        val ad = interstitialAd ?: return
        ad.show(activity)
        // Cleared before reloading, so a second showAd before the next ad arrives returns early.
        interstitialAd = null
        load()
    }
}
