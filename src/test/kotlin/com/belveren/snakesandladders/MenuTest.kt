/*
 * Drives MainActivityMenu under Robolectric as a user would. It taps the menu's views, reads the
 * intents they start, sets network state through shadow connectivity and controls what the billing
 * stub reports as owned. Each open() builds a fresh menu, so tests that open several times see
 * stored preferences, the open count and the billing state carry over.
 */
package com.belveren.snakesandladders

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Uses the menu as a user would, from the launcher activity. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainTTSApplication
    /**
     * The product whose presence in the stub's owned set hides the remove-ads button, as
     * connectGrantsAdsUnlessTheProductIsOwned shows.
     */
    private val removeAds = "com.example.snakesandladders.removeads"

    /**
     * ownedProducts is a static set that outlives each test, so it is emptied afterwards; a
     * leftover entry would make later menus see the product as owned.
     */
    @After
    fun unpaid() = BillingClient.ownedProducts.clear()

    private fun open(): MainActivityMenu = Robolectric.buildActivity(MainActivityMenu::class.java).setup().get()

    /**
     * With Wi-Fi the active network has a transport; without it there is none, which the tests
     * treat as offline.
     */
    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /**
     * Idles the main looper so posted work finishes, then returns the next started activity, or
     * null when the tap started none.
     */
    private fun MainActivityMenu.tap(id: Int): Intent? {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(this).nextStartedActivity
    }

    /**
     * Null when no dialog is up or the latest one has been dismissed.
     */
    private fun ratePrompt() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    private fun Activity.pressBack() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun eachGameButtonOpensTheGameWithItsType() {
        val menu = open()
        for ((id, type) in listOf(R.id.iv_1p_comp to "1P_COMP", R.id.iv_2p to "2P", R.id.iv_2p_comp to "2P_COMP",
            R.id.iv_3p to "3P", R.id.iv_3p_comp to "3P_COMP", R.id.iv_4p to "4P")) {
            val intent = menu.tap(id)!!
            assertEquals(MainSnakesNLadders::class.java.name, intent.component!!.className)
            // Each button's type reaches the game as the TYPE extra.
            assertEquals(type, intent.getStringExtra("TYPE"))
        }
    }

    @Test
    fun soundTapFlipsTheIconStoresTheSettingAndTheNextStartReadsItBack() {
        val sound = open().findViewById<ImageView>(R.id.iv_sound)
        assertEquals(R.drawable.sound_on_selector, shadowOf(sound.drawable).createdFromResId)
        sound.performClick()
        assertEquals(R.drawable.sound_off_selector, shadowOf(sound.drawable).createdFromResId)
        assertFalse(app.preferences.getBoolean("TTSSound", true))

        // Whatever enableSound set, the next menu reads the stored false back into isSoundOn.
        app.enableSound()
        val next = open().findViewById<ImageView>(R.id.iv_sound)
        assertFalse(app.isSoundOn)
        assertEquals(R.drawable.sound_off_selector, shadowOf(next.drawable).createdFromResId)
    }

    @Test
    fun shareRateUsAndMoreAppsOpenTheirPages() {
        val menu = open()
        val chooser = menu.tap(R.id.iv_share)!!
        // The share tap starts a chooser, and the actual send intent is its EXTRA_INTENT.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Snakes and Ladders", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Snakes and Ladders -> https://play.google.com/store/apps/details?id=com.example.snakesandladders",
            share.getStringExtra(Intent.EXTRA_TEXT))

        val rate = menu.tap(R.id.iv_rateus)!!
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.snakesandladders", rate.dataString)
        val more = menu.tap(R.id.iv_moreapps)!!
        assertEquals(Intent.ACTION_VIEW, more.action)
        assertEquals("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID", more.dataString)
    }

    @Test
    fun connectGrantsAdsUnlessTheProductIsOwned() {
        // With nothing owned, the button shows and PremiumKey is stored true.
        assertEquals(View.VISIBLE, open().findViewById<View>(R.id.iv_removeads).visibility)
        assertTrue(app.preferences.getBoolean("PremiumKey", false))

        BillingClient.ownedProducts.add(removeAds)
        assertEquals(View.GONE, open().findViewById<View>(R.id.iv_removeads).visibility)
        assertFalse(app.preferences.getBoolean("PremiumKey", true))
    }

    @Test
    fun removeAdsUnpaidChangesNothingAndAnOwnedPurchaseHidesTheButtonForGood() {
        val menu = open()
        // Unpaid, the stub's flow ends cancelled, so nothing changes.
        menu.tap(R.id.iv_removeads)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.iv_removeads).visibility)
        assertTrue(app.isPremium)

        BillingClient.ownedProducts.add(removeAds)
        // Now the flow returns an owned purchase, which hides the button.
        menu.tap(R.id.iv_removeads)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.iv_removeads).visibility)
        assertFalse(app.preferences.getBoolean("PremiumKey", true))

        BillingClient.ownedProducts.clear()
        // Even with nothing owned and the flag forced back to true, a new menu keeps the stored
        // removal.
        app.isPremium = true
        assertEquals(View.GONE, open().findViewById<View>(R.id.iv_removeads).visibility)
        assertFalse(app.isPremium)
    }

    @Test
    fun ratePromptShowsFromTheFourthOnlineOpenUntilRated() {
        online(true)
        // The first three online opens show no prompt; the fourth does.
        repeat(3) { open(); assertNull(ratePrompt()) }
        open()
        // Later only closes the prompt; the next open brings it back.
        ratePrompt()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ratePrompt())

        val menu = open()
        ratePrompt()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://play.google.com/store/apps/details?id=com.example.snakesandladders",
            shadowOf(menu).nextStartedActivity.dataString)
        // Rating stores 99999 as the open count, and a further open neither prompts nor changes
        // it.
        assertEquals(99999, app.preferences.getInt("OPENCOUNT", 0))
        open()
        assertNull(ratePrompt())
        assertEquals(99999, app.preferences.getInt("OPENCOUNT", 0))
    }

    @Test
    fun noRatePromptOffline() {
        online(false)
        repeat(4) { open() }
        assertNull(ratePrompt())
        // Offline opens still count, reaching 4, but never prompt.
        assertEquals(4, app.preferences.getInt("OPENCOUNT", 0))
    }

    private fun back(menu: MainActivityMenu): Intent {
        menu.pressBack()
        // The menu starts the dialogue for a result, so its intent is read from the for-result
        // queue.
        return shadowOf(menu).nextStartedActivityForResult.intent
    }

    private fun dialogue(intent: Intent) = Robolectric.buildActivity(MoreApplicationsDialogue::class.java, intent).setup().get()

    @Test
    fun backOpensTheDialogueWhoseExitFinishesTheMenu() {
        online(true)
        val menu = open()
        val intent = back(menu)
        assertEquals(MoreApplicationsDialogue::class.java.name, intent.component!!.className)
        assertFalse(intent.getBooleanExtra("OFFLINE", true))

        val stay = dialogue(intent)
        assertEquals(View.VISIBLE, stay.findViewById<View>(R.id.btn_moreapps).visibility)
        // No finishes the dialogue with no result set, and the menu stays open when it receives
        // that.
        stay.findViewById<View>(R.id.btn_no).performClick()
        assertTrue(stay.isFinishing)
        shadowOf(menu).receiveResult(intent, shadowOf(stay).resultCode, null)
        assertFalse(menu.isFinishing)

        val exit = dialogue(intent)
        exit.findViewById<View>(R.id.btn_yes).performClick()
        assertEquals(555, shadowOf(exit).resultCode)
        // Result code 555 is what makes the menu finish.
        shadowOf(menu).receiveResult(intent, shadowOf(exit).resultCode, null)
        assertTrue(menu.isFinishing)
    }

    @Test
    fun offlineTheDialogueOffersNoDeveloperPage() {
        online(false)
        val intent = back(open())
        assertTrue(intent.getBooleanExtra("OFFLINE", false))
        assertEquals(View.GONE, dialogue(intent).findViewById<View>(R.id.btn_moreapps).visibility)
    }
}
