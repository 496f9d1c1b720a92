// Stand-in for the Google Mobile Ads SDK, which is not served here: only the members AdManager,
// ExitDialog and MainTTSApplication call. A request loads at once; nothing is drawn.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

object MobileAds {
    /**
     * Does nothing here, unlike the real SDK, which starts its ad services.
     */
    @JvmStatic fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        @JvmField val BANNER = AdSize()
    }
}

/** The banner: an empty view. */
class AdView(context: Context) : View(context) {
    var adUnitId = ""
    fun setAdSize(adSize: AdSize) {}
    fun loadAd(adRequest: AdRequest) {}
    fun pause() {}
    fun resume() {}
    fun destroy() {}
}
