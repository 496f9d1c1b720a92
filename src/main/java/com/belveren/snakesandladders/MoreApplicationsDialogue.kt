/*
 * Runs as a small activity whose three buttons are all handled by onClick, which finishes after
 * any of them. The OFFLINE extra hides the developer-page button.
 */
package com.belveren.snakesandladders

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Asks whether to leave the app. Exit returns result code 555 to the menu. Online it also offers
 * the developer page.
 */
class MoreApplicationsDialogue : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_apps)
        findViewById<View>(R.id.btn_yes).setOnClickListener(this)
        findViewById<View>(R.id.btn_no).setOnClickListener(this)
        val moreApps = findViewById<View>(R.id.btn_moreapps)
        moreApps.setOnClickListener(this)
        if (intent.getBooleanExtra("OFFLINE", false)) moreApps.visibility = View.GONE
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Other buttons set no result, so the caller gets the default RESULT_CANCELED;
            // MenuTest shows that 555 is what makes the menu finish.
            R.id.btn_yes -> setResult(555)
            // The page opens and the dialogue still finishes.
            R.id.btn_moreapps -> startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"))
            )
        }
        finish()
    }
}
