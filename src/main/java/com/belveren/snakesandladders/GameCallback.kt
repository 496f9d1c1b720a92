/*
 * Lets a dialog ask the game screen to reset, pause, resume or exit.
 */
package com.belveren.snakesandladders

/**
 * What a game screen does when a dialog asks it to reset, pause, resume or exit.
 */
interface GameCallback {
    fun onResetRequested()
    fun onPauseRequested()
    fun onResumeRequested()
    fun onExitRequested()
}
