/*
 * Builds a new AlertDialog on each show(). Later only closes it, while Rate now writes OPENCOUNT
 * and opens the store page.
 */
package com.belveren.snakesandladders

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

/**
 * Asks the user to rate the app. Rating opens the store page and stops the prompt for good.
 */
class RateDialog {
    fun show(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.rateQuestion)
            .setPositiveButton(R.string.rateNow) { _, _ ->
                val appObject = activity.application as MainTTSApplication
                // 99999 is stored so the open count no longer brings the prompt back; MenuTest
                // checks that the next open shows none.
                appObject.preferencesEditor.putInt("OPENCOUNT", 99999).apply()
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.snakesandladders"))
                )
            }
            .setNegativeButton(R.string.rateLater, null)
            .show()
    }
}
