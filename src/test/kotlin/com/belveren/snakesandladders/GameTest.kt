/*
 * Drives MainSnakesNLadders under Robolectric. Each game is started from the menu, seat icons are
 * tapped, the main looper's virtual clock is advanced, and private fields are read and written by
 * reflection. Helpers poll in 100 ms steps, because turn timing lives in the game. rollOnto()
 * edits the seat's square after the face shows, so a random face still lands on a chosen square.
 */
package com.belveren.snakesandladders

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.AnimationDrawable
import android.media.SoundPool
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Plays the game screen as a user would, opened from the menu's buttons. */
@RunWith(RobolectricTestRunner::class)
class GameTest {
    /**
     * Index plus one is the face value, so dice_3 at index 2 means a roll of 3.
     */
    private val faces = listOf(R.drawable.dice_1, R.drawable.dice_2, R.drawable.dice_3, R.drawable.dice_4, R.drawable.dice_5, R.drawable.dice_6)
    private val seatIds = listOf(R.id.ivPlayer1, R.id.ivPlayer2, R.id.ivPlayer3, R.id.ivPlayer4)

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Clicks the menu view whose tag is the game type and builds the game from the intent the menu
     * started, so it gets the menu's own extras. The 200 ms idle runs work posted during setup.
     */
    private fun start(type: String): MainSnakesNLadders {
        val menu = Robolectric.buildActivity(MainActivityMenu::class.java).setup().get()
        menu.window.decorView.findViewWithTag<View>(type).performClick()
        val game = Robolectric.buildActivity(MainSnakesNLadders::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        idle(200)
        return game
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> MainSnakesNLadders.get(name: String): T =
        MainSnakesNLadders::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(this) as T

    private fun MainSnakesNLadders.set(name: String, value: Int) =
        MainSnakesNLadders::class.java.getDeclaredField(name).also { it.isAccessible = true }.setInt(this, value)

    private fun MainSnakesNLadders.seat(): Int = get("currentPlayer")
    private fun MainSnakesNLadders.square(seat: Int): Int = get("position${seat + 1}")
    private fun MainSnakesNLadders.mover(seat: Int) = get<Array<ImageView>>("movers")[seat]
    /**
     * cellX and cellY are indexed from zero, so square 1 is entry 0.
     */
    private fun MainSnakesNLadders.cell(square: Int) =
        Pair(get<IntArray>("cellX")[square - 1].toFloat(), get<IntArray>("cellY")[square - 1].toFloat())

    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    /**
     * The exit prompt is an AlertDialog, so only a showing plain Dialog counts as the winner
     * dialog.
     */
    private fun winner() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !is AlertDialog }

    /** Taps the current seat's icon, unless a computer rolls by itself, and returns the face that comes up. */
    private fun roll(game: MainSnakesNLadders, tap: Boolean = true): Int {
        if (tap) game.findViewById<View>(seatIds[game.seat()]).performClick()
        val dice = game.findViewById<ImageView>(R.id.ivDice)
        repeat(50) {
            idle(100)
            // The face is up once the rolling animation is gone as background and a face drawable
            // is set.
            if (dice.visibility == View.VISIBLE && dice.background == null && dice.drawable != null)
                return faces.indexOf(dice.resId()) + 1
        }
        // Fifty 100 ms steps allow up to five virtual seconds; fail returns Unit to Kotlin, so a
        // return value is still needed.
        fail("no face came up")
        return 0
    }

    /** Waits until the turn passes or a winner shows. */
    private fun finishMove(game: MainSnakesNLadders) {
        val seat = game.seat()
        // Allows up to ten virtual seconds; the move is over when the current seat changes or a
        // winner dialog shows.
        repeat(100) {
            idle(100)
            if (game.seat() != seat || winner() != null) return
        }
        fail("the move did not end")
    }

    /** Rolls, then puts the current seat so far back that the face lands it on square, and plays the move out. */
    private fun rollOnto(game: MainSnakesNLadders, square: Int, tap: Boolean = true) {
        val face = roll(game, tap)
        // Set after the face is known and before the move plays out: face 4 and square 82 store
        // 78, so the move ends on 82.
        game.set("position${game.seat() + 1}", square - face)
        finishMove(game)
    }

    private fun assertOn(game: MainSnakesNLadders, view: View, square: Int) =
        assertEquals(game.cell(square), Pair(view.translationX, view.translationY))

    private fun Activity.pressBack() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun boardPlacesMoversOnSquareOneAndSeatIconsPerMode() {
        // Pairs each game type with its seat count; a COMP type adds the computer as the last
        // seat, so 2P_COMP has three.
        for ((type, seats) in listOf("1P_COMP" to 2, "2P_COMP" to 3, "3P_COMP" to 4, "2P" to 2, "3P" to 3, "4P" to 4)) {
            val game = start(type)
            val movers = game.get<Array<ImageView>>("movers")
            assertEquals(type, seats, movers.size)
            for (mover in movers) {
                assertEquals(game.cell(1), Pair(mover.x, mover.y))
                assertEquals(View.INVISIBLE, mover.visibility)
            }
            for (seat in 0..3) {
                val icon = game.findViewById<ImageView>(seatIds[seat])
                assertEquals("$type seat $seat", seat < seats, icon.visibility == View.VISIBLE)
                val computer = type.endsWith("COMP") && seat == seats - 1
                assertEquals("$type seat $seat", computer, icon.resId() == R.drawable.ic_computer)
            }
        }
    }

    @Test
    fun aTapRollsTheDiceToItsLastFrameAndTheMoverWalksTheFace() {
        val game = start("2P")
        val dice = game.findViewById<ImageView>(R.id.ivDice)
        game.findViewById<View>(R.id.ivPlayer1).performClick()
        val rolling = dice.background as AnimationDrawable
        val face = roll(game, tap = false)
        assertSame(rolling.getFrame(rolling.numberOfFrames - 1), rolling.current)
        assertTrue(face in 1..6)
        finishMove(game)
        // A seat starts at position 0, so after the first move its square equals the face.
        assertEquals(face, game.square(0))
        assertEquals(View.VISIBLE, game.mover(0).visibility)
        assertOn(game, game.mover(0), face)
    }

    @Test
    fun aRollPast100LosesTheTurnWithoutAMove() {
        val game = start("2P")
        val face = roll(game)
        // 101 - face overshoots 100 by one, so the move is refused, the square stays as set and
        // the turn passes to seat 1. The mover never left square 1's cell, because only the field
        // was changed.
        game.set("position1", 101 - face)
        finishMove(game)
        assertEquals(101 - face, game.square(0))
        assertEquals(1, game.seat())
        assertEquals(game.cell(1), Pair(game.mover(0).x, game.mover(0).y))
    }

    @Test
    fun snakesAndLaddersJumpAndChain() {
        val game = start("2P")
        // 82 is a snake head leading down to 57; 10 below is a ladder up to 28.
        rollOnto(game, 82)
        assertEquals(57, game.square(0))
        assertOn(game, game.mover(0), 57)
        rollOnto(game, 10)
        assertEquals(28, game.square(1))
        assertOn(game, game.mover(1), 28)
        assertEquals(0, game.seat())
    }

    @Test
    fun turnsRotateAndWrapAndAComputerSeatRollsByItself() {
        val game = start("3P")
        // Landing seats 0, 1 and 2 on 31, 32 and 30 keeps them on separate squares; after seat 2
        // the turn wraps to 0, and only the seat to move has its icon enabled.
        for (next in listOf(1, 2, 0)) {
            rollOnto(game, 30 + next)
            assertEquals(next, game.seat())
            for (seat in 0..2) assertEquals(seat == next, game.findViewById<View>(seatIds[seat]).isEnabled)
        }

        val withComputer = start("1P_COMP")
        rollOnto(withComputer, 30)
        assertEquals(1, withComputer.seat())
        // The computer's roll needs no tap, so roll() only waits for its face.
        roll(withComputer, tap = false)
        finishMove(withComputer)
        assertTrue(withComputer.square(1) > 0)
        assertEquals(0, withComputer.seat())
    }

    @Test
    fun moversOnOneSquareShowOneStackedIconUntilTheyPart() {
        val game = start("3P")
        // Stacked icons are indexed by stack, not by seat, and take the place of the movers that
        // share a square.
        val stacks = game.get<Array<ImageView?>>("stackedMovers")
        rollOnto(game, 30)
        rollOnto(game, 30)
        assertEquals(View.VISIBLE, stacks[0]!!.visibility)
        assertEquals(R.drawable.ic_mover_1_2, stacks[0]!!.resId())
        assertOn(game, stacks[0]!!, 30)
        assertEquals(View.INVISIBLE, game.mover(0).visibility)
        assertEquals(View.INVISIBLE, game.mover(1).visibility)

        rollOnto(game, 30)
        assertEquals(R.drawable.ic_mover_1_2_3, stacks[0]!!.resId())
        assertEquals(View.INVISIBLE, stacks[1]!!.visibility)

        // Seat 0 leaving for 35 leaves seats 1 and 2 stacked; once they part onto 36 and 37 the
        // stack hides and all three movers show.
        rollOnto(game, 35)
        assertEquals(R.drawable.ic_mover_2_3, stacks[0]!!.resId())
        assertEquals(View.VISIBLE, game.mover(0).visibility)
        rollOnto(game, 36)
        rollOnto(game, 37)
        assertEquals(View.INVISIBLE, stacks[0]!!.visibility)
        for (seat in 0..2) assertEquals(View.VISIBLE, game.mover(seat).visibility)
    }

    @Test
    fun exactly100OpensTheWinnerDialogWithTheSeatsIconAndCloseEndsTheGame() {
        val game = start("2P")
        rollOnto(game, 100)
        val dialog: Dialog = winner()!!
        assertEquals(R.drawable.ic_p1_winner, dialog.findViewById<ImageView>(R.id.iv_Player).resId())
        dialog.findViewById<View>(R.id.iv_close).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(game.isFinishing)

        val withComputer = start("1P_COMP")
        rollOnto(withComputer, 30)
        // Seat 0's move to 30 hands the turn to the computer, which rolls without a tap and is
        // placed onto 100.
        rollOnto(withComputer, 100, tap = false)
        assertEquals(R.drawable.ic_computer_winner, winner()!!.findViewById<ImageView>(R.id.iv_Player).resId())
    }

    @Test
    fun backOpensTheExitDialogNoKeepsTheGameYesEndsIt() {
        val game = start("2P")
        rollOnto(game, 30)
        // The No pass runs first, while the game must still be running; the Yes pass then finishes
        // it.
        for ((button, text) in listOf(DialogInterface.BUTTON_NEGATIVE to "No", DialogInterface.BUTTON_POSITIVE to "Yes")) {
            assertFalse(game.isFinishing)
            game.pressBack()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(text, dialog.getButton(button).text)
            dialog.getButton(button).performClick()
            idle(100)
            assertFalse(dialog.isShowing)
        }
        assertTrue(game.isFinishing)
    }

    @Test
    fun eachSoundPlaysThroughSoundPlayerAndNoneWhileSoundIsOff() {
        val game = start("2P")
        val player: SoundPlayer = game.get("soundPlayer")
        val pool = SoundPlayer::class.java.getDeclaredField("soundPool").also { it.isAccessible = true }.get(player) as SoundPool
        val sounds = listOf(R.raw.dice_roll, R.raw.step, R.raw.ladder, R.raw.snake, R.raw.win)
        // The three landings together must sound all five; 10 is the ladder square seen above.
        rollOnto(game, 10)
        rollOnto(game, 13)
        rollOnto(game, 100)
        winner()!!.dismiss()
        for (sound in sounds) assertTrue(shadowOf(pool).wasResourcePlayed(sound))

        shadowOf(pool).clearPlayed()
        (game.application as MainTTSApplication).disableSound()
        rollOnto(game, 10)
        // Even the dice roll is silent, since SoundPlayer checks the flag on each play.
        for (sound in sounds) assertFalse(shadowOf(pool).wasResourcePlayed(sound))
    }
}
