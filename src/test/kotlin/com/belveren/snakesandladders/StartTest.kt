/*
 * Checks the app from its launcher entry. The package's launch intent must name MainActivityMenu,
 * and the application must have created its AdManager by the time the menu is set up. The 3P
 * button's intent must then open a board with three movers, each attached to a parent and still
 * invisible.
 */
package com.belveren.snakesandladders

import android.os.Looper
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsAndAGameButtonOpensTheBoard() {
        val app = RuntimeEnvironment.getApplication() as MainTTSApplication
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivityMenu::class.java.name, launch.component!!.className)
        val menu = Robolectric.buildActivity(MainActivityMenu::class.java, launch).setup().get()
        assertNotNull(app.adManager)
        menu.findViewById<View>(R.id.iv_3p).performClick()
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals("3P", intent.getStringExtra("TYPE"))

        val game = Robolectric.buildActivity(MainSnakesNLadders::class.java, intent).setup().get()
        // Advances the virtual clock 200 ms so work the board posted during setup runs before the
        // movers are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val field = MainSnakesNLadders::class.java.getDeclaredField("movers").apply { isAccessible = true }
        val movers = field.get(game) as Array<ImageView>
        assertEquals(3, movers.size)
        assertTrue(movers.all { it.parent != null && it.visibility == View.INVISIBLE })
    }
}
