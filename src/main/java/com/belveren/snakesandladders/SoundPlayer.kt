/*
 * Loads five sounds into one SoundPool at construction and plays them by the returned ids. The
 * application's sound flag is read on every play, so turning it off takes effect at once.
 */
package com.belveren.snakesandladders

import android.content.Context
import android.media.SoundPool

/**
 * Plays the game's sounds. Nothing plays while the application's sound flag is off.
 */
class SoundPlayer(context: Context) {
    private val appObject = context.applicationContext as MainTTSApplication
    private val soundPool = SoundPool.Builder().setMaxStreams(4).build()
    private val diceRoll = soundPool.load(context, R.raw.dice_roll, 1)
    private val step = soundPool.load(context, R.raw.step, 1)
    private val snake = soundPool.load(context, R.raw.snake, 1)
    private val ladder = soundPool.load(context, R.raw.ladder, 1)
    private val win = soundPool.load(context, R.raw.win, 1)

    private fun play(soundId: Int) {
        // Full volume on both channels, priority 1, no loop, normal rate.
        if (appObject.isSoundOn) soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    fun playDiceRoll() = play(diceRoll)

    fun playStep() = play(step)

    fun playSnake() = play(snake)

    fun playLadder() = play(ladder)

    fun playWin() = play(win)
}
