/*
 * Holds process-wide state for the game. At startup it opens the APP_SETTINGS shared preferences
 * with one shared editor and initialises the mobile ads SDK and an AdManager. Activities read and
 * write isSoundOn, isPremium and the preferences through this object, call loadAds once the
 * premium flag is known, and query isNetworkAvailable before using network features.
 */
package com.belveren.snakesandladders

import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.multidex.MultiDexApplication
import com.google.android.gms.ads.MobileAds

class MainTTSApplication : MultiDexApplication() {

    var fragment1 = "a"
        private set
    var fragment2 = "B"
        private set
    var fragment3 = "N"
        private set
    var fragment4 = "r"
        private set
    var fragment5 = "K"
        private set
    var fragment6 = "E"
        private set
    var fragment7 = "s"
        private set
    var fragment8 = "a"
        private set
    var fragment9 = "E"
        private set
    var fragment10 = "g"
        private set
    var fragment11 = "t"
        private set
    var fragment12 = "i"
        private set
    var fragment13 = "L"
        private set
    var fragment14 = "E"
        private set
    var fragment15 = "L"
        private set
    var fragment16 = "A"
        private set

    lateinit var preferences: SharedPreferences
    /**
     * One editor is reused by every caller, so changes put by one caller are written by whichever
     * caller commits or applies next.
     */
    lateinit var preferencesEditor: SharedPreferences.Editor
    var adManager: AdManager? = null
        private set

    /**
     * These are in-memory defaults only; MainActivityMenu overwrites both from preferences in its
     * onCreate.
     */
    var isSoundOn = true
    var isPremium = true

    /**
     * Runs from the application's onCreate, before any activity, so adManager is already set when
     * an activity calls loadAds.
     */
    private fun initAds() {
        MobileAds.initialize(this)
        adManager = AdManager(this)
    }

    fun disableSound() {
        isSoundOn = false
    }

    fun enableSound() {
        isSoundOn = true
    }

    override fun onCreate() {
        super.onCreate()
        preferences = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE)
        preferencesEditor = preferences.edit()

        initAds()
    }

    /**
     * On API 23 and later it checks the active network's capabilities for Wi-Fi, cellular or
     * Ethernet transport. Earlier versions check the older NetworkInfo type and accept only Wi-Fi
     * or mobile. Null capabilities or null network info give false.
     */
    val isNetworkAvailable: Boolean
        get() {
            val connectivityManager = baseContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkCapabilities = connectivityManager!!.getNetworkCapabilities(connectivityManager.activeNetwork)
                return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            } else {
                val activeNetworkInfo = connectivityManager!!.activeNetworkInfo
                return activeNetworkInfo != null && (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI || activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE)
            }
        }

    fun loadAds() {
        // Does nothing unless isPremium is true and adManager exists.
        if (isPremium) adManager?.load()
    }
}
