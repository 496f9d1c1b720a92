/*
 * Hosts the start menu: onCreate binds eleven image buttons to one click handler, restores the
 * sound and premium flags from the application's shared preferences, and may start billing, ads
 * and the rate prompt. A click either starts the game activity with a mode tag, opens a store or
 * share intent, toggles sound or starts a purchase. Premium state flows both ways: BillingManager
 * reports back through PremiumListener, and the callbacks update the application object, save the
 * flag and show or hide the remove-ads button. Back navigation opens the more-apps screen through
 * a result launcher, and that screen's result decides whether the menu closes.
 */
package com.belveren.snakesandladders

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class MainActivityMenu : AppCompatActivity(), View.OnClickListener, PremiumListener {
    private lateinit var appObject: MainTTSApplication
    private lateinit var iv_twoplayer: ImageView
    private lateinit var iv_oneplayercomp: ImageView
    private lateinit var iv_threeplayer: ImageView
    private lateinit var iv_twoplayercomp: ImageView
    private lateinit var iv_fourplayer: ImageView
    private lateinit var iv_threeplayercomp: ImageView
    private lateinit var iv_moreapps: ImageView
    private lateinit var iv_share: ImageView
    private lateinit var iv_sound: ImageView
    private lateinit var iv_removeads: ImageView
    private lateinit var iv_rateus: ImageView
    /**
     * Stays null when the saved premium flag is false at creation or when its constructor throws,
     * so every use goes through a safe call.
     */
    private var billingManager: BillingManager? = null
    /**
     * Assigned at the end of onCreate and used only by openMoreApps.
     */
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Key shared by the read in onCreate and the write in savePremiumState.
     */
    private var PREMIUM_KEY = "PremiumKey"

    /**
     * Counts menu opens in the OPENCOUNT preference and shows RateDialog once the stored count is
     * above 2 and a network is present. A stored 99999 freezes the counter and suppresses the
     * prompt. Example: on the first three opens the stored counts 0, 1 and 2 become 1, 2 and 3
     * with no prompt; the fourth open reads 3, shows the dialog if online, and stores 4.
     */
    private fun checkRatePrompt() {
        var count = appObject.preferences.getInt("OPENCOUNT", 0)
        if (appObject.isNetworkAvailable && count != 99999 && count > 2) {
            RateDialog().show(this)
        }
        if (count != 99999)
            count++
        appObject.preferencesEditor.putInt("OPENCOUNT", count).apply()
    }

    private fun openMoreApps() {

        val iMoreApps = Intent(this, MoreApplicationsDialogue::class.java)
        // OFFLINE tells the dialog activity whether a network was found at launch time.
        iMoreApps.putExtra("OFFLINE", !appObject.isNetworkAvailable)
        // Launched for a result so that the callback registered in onCreate can close this menu.
        activityResultLauncher.launch(iMoreApps)
    }

    private fun shareApp() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        val shareBody =
            resources.getString(R.string.app_name) + " -> https://play.google.com/store/apps/details?id=com.example.snakesandladders"
        sharingIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            resources.getString(R.string.app_name)
        )
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(sharingIntent, ""))
    }

    /**
     * Stores isPremium under PREMIUM_KEY with commit, which writes synchronously on the calling
     * thread.
     */
    private fun savePremiumState() {
        val editor = appObject.preferencesEditor
        editor.putBoolean(PREMIUM_KEY, appObject.isPremium)
        appObject.preferencesEditor.commit()
    }

    /**
     * PremiumListener callback: clears the flag, saves it, then hides the remove-ads button;
     * onPremiumGranted does the reverse.
     */
    override fun onPremiumRemoved() {
        appObject.isPremium = false
        savePremiumState()
        iv_removeads.visibility = View.GONE
    }

    /**
     * Back does not finish the activity directly: it opens the more-apps screen, and only a result
     * code of 555 from that screen finishes this menu.
     */
    override fun onBackPressed() {
        openMoreApps()
    }

    override fun onClick(v: View) {
        val i: Intent
        when (v.id) {
            // All six game-mode buttons start the same game activity, which learns the mode from
            // the tapped view's tag, passed as a string in the TYPE extra.
            R.id.iv_1p_comp, R.id.iv_2p, R.id.iv_2p_comp, R.id.iv_3p, R.id.iv_3p_comp, R.id.iv_4p -> {
                i = Intent(this, MainSnakesNLadders::class.java)
                i.putExtra("TYPE", v.tag.toString())
                startActivity(i)
                return
            }
            R.id.iv_moreapps -> {
                i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")
                startActivity(i)
                return
            }
            R.id.iv_rateus -> {
                i = Intent(Intent.ACTION_VIEW)
                i.data =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.snakesandladders")
                startActivity(i)
                return
            }
            R.id.iv_share -> {
                shareApp()
                return
            }
            R.id.iv_sound -> {
                // Flips the in-memory flag, saves it under TTSSound, then swaps the icon to match
                // the new state.
                appObject.isSoundOn = !appObject.isSoundOn
                appObject.preferencesEditor.putBoolean("TTSSound", appObject.isSoundOn)
                appObject.preferencesEditor.commit()
                if (appObject.isSoundOn)
                    iv_sound.setImageResource(R.drawable.sound_on_selector)
                else
                    iv_sound.setImageResource(R.drawable.sound_off_selector)
                return
            }
            R.id.iv_removeads -> {
                // An exception from the purchase call is printed and swallowed so the tap cannot
                // crash the menu; when billingManager is null the tap does nothing.
                try {
                    billingManager?.purchase()
                } catch (e: Exception) {
                    println("Billing Library Purchase:" + e.message)
                }

                return
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_new)
        appObject = application as MainTTSApplication
        iv_twoplayer = findViewById(R.id.iv_2p)
        iv_oneplayercomp = findViewById(R.id.iv_1p_comp)
        iv_threeplayer = findViewById(R.id.iv_3p)
        iv_twoplayercomp = findViewById(R.id.iv_2p_comp)
        iv_fourplayer = findViewById(R.id.iv_4p)
        iv_threeplayercomp = findViewById(R.id.iv_3p_comp)
        iv_rateus = findViewById(R.id.iv_rateus)
        iv_moreapps = findViewById(R.id.iv_moreapps)
        iv_share = findViewById(R.id.iv_share)
        iv_sound = findViewById(R.id.iv_sound)
        iv_removeads = findViewById(R.id.iv_removeads)
        iv_twoplayer.setOnClickListener(this)
        iv_oneplayercomp.setOnClickListener(this)
        iv_threeplayer.setOnClickListener(this)
        iv_twoplayercomp.setOnClickListener(this)
        iv_fourplayer.setOnClickListener(this)
        iv_threeplayercomp.setOnClickListener(this)
        iv_rateus.setOnClickListener(this)
        iv_moreapps.setOnClickListener(this)
        iv_share.setOnClickListener(this)
        iv_sound.setOnClickListener(this)
        iv_removeads.setOnClickListener(this)
        // TTSSound defaults to true, so a fresh install starts with sound on.
        if (appObject.preferences.getBoolean("TTSSound", true))
            appObject.enableSound()
        else
            appObject.disableSound()
        if (appObject.isSoundOn)
            iv_sound.setImageResource(R.drawable.sound_on_selector)
        else
            iv_sound.setImageResource(R.drawable.sound_off_selector)
        // PREMIUM_KEY defaults to true on first run. While it is true, ads load and billing
        // connects; otherwise the remove-ads button is hidden and billingManager stays null.
        appObject.isPremium = appObject.preferences.getBoolean(PREMIUM_KEY, true)
        if (appObject.isPremium) {
            appObject.loadAds()
            try {
                // A failure in construction or connect is only printed, which leaves billing
                // absent or unconnected.
                billingManager = BillingManager(this, this, "com.example.snakesandladders.removeads")
                billingManager?.connect()
            } catch (e: Exception) {
                println("Billing Library Init:" + e.message)
            }

        } else
            iv_removeads.visibility = View.GONE

        try {
            // Runs on every creation, including recreation after a configuration change, so each
            // one counts as an open.
            checkRatePrompt()
        } catch (e: Exception) {
            println("Rate Library:" + e.message)
        }

        // Registered in onCreate, before the activity starts, because the Activity Result API
        // needs launchers registered at that point.
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == 555) finish() //Exit Requested
        }
    }

    /**
     * Releases the billing connection if one was created; errors are only printed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            billingManager?.destroy()
        } catch (e: Exception) {
            println("Billing Library Destroy:" + e.message)
        }
    }

    override fun onPremiumGranted() {
        appObject.isPremium = true
        savePremiumState()
        iv_removeads.visibility = View.VISIBLE
    }

}
