/*
 * Shows an AlertDialog on request and replaces any dialog it showed before. While isPremium it
 * embeds one banner, created and loaded once at construction and reused by every dialog. The other
 * methods pass the host's lifecycle on to that banner.
 */
package com.belveren.snakesandladders

import android.app.Activity
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Asks the game whether to exit. While isPremium (ads are shown) it holds a banner ad.
 */
class ExitDialog(
    private val activity: Activity,
    private val callback: GameCallback,
    private val cancelable: Boolean,
    isPremium: Boolean
) {
    private var dialog: AlertDialog? = null
    private val adView = if (isPremium) AdView(activity).apply {
        setAdSize(AdSize.BANNER)
        adUnitId = "ca-app-pub-3940256099942544/6300978111"
        loadAd(AdRequest.Builder().build())
    } else null

    fun show(title: String, message: String, yes: String, no: String, neutral: String, type: String) {
        // The old dialog is dismissed and, since a view can have only one parent, the banner is
        // detached from it before being set on the new one.
        dialog?.dismiss()
        (adView?.parent as ViewGroup?)?.removeView(adView)
        val builder = AlertDialog.Builder(activity).setCancelable(cancelable).setView(adView)
        if (title.isNotEmpty()) builder.setTitle(title)
        // An empty message falls back to the stock exit question only for type EXIT; other types
        // then show no message.
        if (message.isNotEmpty()) builder.setMessage(message)
        else if (type == "EXIT") builder.setMessage(R.string.exitQuestion)
        if (yes.isNotEmpty()) builder.setPositiveButton(yes) { _, _ -> callback.onExitRequested() }
        // A null listener still closes the dialog, without calling back.
        if (no.isNotEmpty()) builder.setNegativeButton(no, null)
        if (neutral.isNotEmpty()) builder.setNeutralButton(neutral, null)
        dialog = builder.show()
    }

    fun pause() {
        adView?.pause()
    }

    fun resume() {
        adView?.resume()
    }

    fun destroy() {
        adView?.destroy()
        dialog?.dismiss()
    }
}
