/*
 * Runs a snakes-and-ladders match for two to four tokens on a ten-by-ten board image, where modes
 * 1 to 3 let one seat play itself. A tap on the current player's button, or a timed call for the
 * automatic seat, leads through rollDice, waitForDiceAnimation and showDiceResult to
 * moveCurrentMover. A chain of animateStep calls then moves the token one square at a time, after
 * which applySnakeOrLadder may start animateJump before nextPlayer hands the turn on. Square
 * coordinates live in cellX and cellY, filled once after layout, and each seat's square lives in
 * position1 to position4. The diceRolling and moving flags are shared by every stage so that a new
 * roll or animation cannot start while another runs, and each animation's end listener starts the
 * next stage.
 */
package com.belveren.snakesandladders

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import kotlin.random.Random

/**
 * Serves as the click listener for all four player buttons and as the GameCallback whose exit
 * request ends the game.
 */
class MainSnakesNLadders : AppCompatActivity(), View.OnClickListener, GameCallback {

    /**
     * Application object that supplies the premium flag and the optional ad manager.
     */
    private lateinit var appObject: MainTTSApplication

    /**
     * Display size in pixels, read in onCreate; the width also sets column width and dice size.
     */
    private var screenHeight = 0
    private var screenWidth = 0

    private lateinit var boardView: ImageView
    private lateinit var gridLayout: FrameLayout

    /**
     * Board image height in pixels and the left edge of column 0; originX is always set to 0.
     */
    private var boardHeight = 0
    private var originX = 0

    /**
     * Size of one board square: one tenth of the screen width and one tenth of the board image
     * height.
     */
    private var cellHeight = 0
    private var cellWidth = 0

    private var density = 0f

    /**
     * Per-player turn buttons from the layout; highlightCurrentPlayer enables only the current
     * player's one.
     */
    private lateinit var player1View: ImageView
    private lateinit var player2View: ImageView
    private lateinit var player3View: ImageView
    private lateinit var player4View: ImageView

    /**
     * Token views created in setupPlayers, one per seat, indexed like currentPlayer.
     */
    private lateinit var movers: Array<ImageView>

    /**
     * Square number 1 to 100 for each seat; 0 means the token has not entered the board, and seats
     * beyond playerCount stay 0 for the whole game.
     */
    private var position1 = 0
    private var position2 = 0
    private var position3 = 0
    private var position4 = 0

    // screen coordinates of each board square, indexed by square number - 1
    private val cellX = IntArray(100)
    /**
     * Both arrays stay all zero until computeBoardPositions runs after the first layout pass.
     */
    private val cellY = IntArray(100)

    /**
     * Defaults used when the TYPE extra matches none of the known values. gameMode 1 to 3 give an
     * automatic seat at index 1, 2 or 3; modes 4 to 6 are all human.
     */
    private var playerCount = 2
    private var gameMode = 1

    /**
     * Cell indices (square number minus one) for animateStep: previousPosition is the next cell to
     * animate to and targetStep the last one.
     */
    private var targetStep = 0
    private var previousPosition = 0

    private lateinit var diceView: ImageView
    /**
     * Index 0 to playerCount - 1 of the seat whose turn it is.
     */
    private var currentPlayer = 0
    /**
     * diceRolling is set from the start of a roll until its result is applied, moving while a step
     * or jump animation runs; rollDice, animateStep and animateJump return early while either is
     * set.
     */
    private var diceRolling = false
    private var gameType: String? = null
    private var moving = false

    private lateinit var animShake: Animation
    private lateinit var exitDialog: ExitDialog
    private lateinit var soundPlayer: SoundPlayer

    /**
     * These GameCallback requests have no effect in this activity.
     */
    override fun onResetRequested() {}

    override fun onPauseRequested() {}

    override fun onResumeRequested() {}

    override fun onExitRequested() {
        // An ad is requested only if at least one token has left the start, so quitting before any
        // move skips it.
        if (position1 > 0 || position2 > 0 || position3 > 0 || position4 > 0) {
            appObject.adManager?.showAd(this)
        }
        finish()
    }

    private fun showExitDialog() {
        exitDialog.show(
            "", "", baseContext.resources.getString(R.string.exitYes),
            baseContext.resources.getString(R.string.exitNo), "", "EXIT"
        )
    }

    /**
     * The back key opens the exit dialog instead of closing the activity directly.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    override fun onClick(v: View) {
        // Every player button routes here; which one can be tapped is decided by
        // highlightCurrentPlayer.
        rollDice()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snake_and_ladder)
        appObject = application as MainTTSApplication
        gameType = intent.getStringExtra("TYPE")

        // Each TYPE value fixes seat count and gameMode; any other value, including null, keeps
        // the field defaults.
        when (gameType) {
            "1P_COMP" -> {
                playerCount = 2
                computerOpponent = true
                gameMode = 1
            }
            "2P_COMP" -> {
                playerCount = 3
                computerOpponent = true
                gameMode = 2
            }
            "3P_COMP" -> {
                playerCount = 4
                computerOpponent = true
                gameMode = 3
            }
            "2P" -> {
                playerCount = 2
                computerOpponent = false
                gameMode = 4
            }
            "3P" -> {
                playerCount = 3
                computerOpponent = false
                gameMode = 5
            }
            "4P" -> {
                playerCount = 4
                computerOpponent = false
                gameMode = 6
            }
        }

        screenHeight = resources.displayMetrics.heightPixels
        screenWidth = resources.displayMetrics.widthPixels
        density = resources.displayMetrics.density

        animShake = AnimationUtils.loadAnimation(this, R.anim.shake)

        gridLayout = findViewById(R.id.flgrid)
        boardView = findViewById(R.id.ivBoard)
        player1View = findViewById(R.id.ivPlayer1)
        player2View = findViewById(R.id.ivPlayer2)
        player3View = findViewById(R.id.ivPlayer3)
        player4View = findViewById(R.id.ivPlayer4)
        diceView = findViewById(R.id.ivDice)

        player1View.setOnClickListener(this)
        player2View.setOnClickListener(this)
        player3View.setOnClickListener(this)
        player4View.setOnClickListener(this)

        val isPremium = appObject.isPremium
        exitDialog = ExitDialog(this, this, false, isPremium)

        // boardView.height is 0 until layout has run, so board geometry, token setup and the sound
        // player are deferred by 100 ms.
        Handler(Looper.getMainLooper()).postDelayed({
            computeBoardPositions()
            setupPlayers()
            soundPlayer = SoundPlayer(this)
        }, 100)
    }

    /**
     * The exit dialog is destroyed, paused and resumed together with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        exitDialog.destroy()
    }

    override fun onPause() {
        super.onPause()
        exitDialog.pause()
    }

    override fun onResume() {
        super.onResume()
        exitDialog.resume()
    }

    private fun setupPlayers() {
        // Example: a 1080 px wide screen gives a 324 px dice, placed at x = (1080 - 324) / 2 = 378
        // so it is centred.
        val diceSize = (screenWidth * 0.3).toInt()
        movers = Array(playerCount) { ImageView(this) }

        diceView.layoutParams = FrameLayout.LayoutParams(diceSize, diceSize)
        diceView.x = (screenWidth - diceSize) / 2f
        diceView.y = (screenHeight - diceSize) / 2f
        diceView.visibility = View.VISIBLE

        // All tokens start hidden on square 1's coordinates; moveCurrentMover reveals each one on
        // its first move.
        for (idx in 0 until playerCount) {
            movers[idx].x = cellX[0].toFloat()
            movers[idx].y = cellY[0].toFloat()

            movers[idx].layoutParams = LinearLayout.LayoutParams(cellWidth, cellHeight)
            movers[idx].scaleType = ImageView.ScaleType.FIT_CENTER
            movers[idx].visibility = View.INVISIBLE
            movers[idx].tag = "0"
            gridLayout.addView(movers[idx])

            // Two overlay views are enough because four tokens can form at most two separate
            // stacks; updateMoverVisibility reuses them.
            if (idx < 2) {
                stackedMovers[idx] = ImageView(this)
                stackedMovers[idx]?.x = cellX[0].toFloat()
                stackedMovers[idx]?.y = cellY[0].toFloat()
                stackedMovers[idx]?.layoutParams = LinearLayout.LayoutParams(cellWidth, cellHeight)
                stackedMovers[idx]?.scaleType = ImageView.ScaleType.FIT_CENTER
                stackedMovers[idx]?.visibility = View.INVISIBLE
                stackedMovers[idx]?.tag = "0"
                gridLayout.addView(stackedMovers[idx])
            }
        }

        // The automatic seat gets the computer icon, extra seats are made visible for modes 2, 3,
        // 5 and 6, and mode 4 changes nothing here.
        when (gameMode) {
            1 -> {
                player2View.setBackgroundResource(R.drawable.player2_selector)
                player2View.setImageResource(R.drawable.ic_computer)
            }
            2 -> {
                player3View.setBackgroundResource(R.drawable.player3_selector)
                player3View.setImageResource(R.drawable.ic_computer)
                player3View.visibility = View.VISIBLE
            }
            3 -> {
                player3View.visibility = View.VISIBLE
                player4View.setBackgroundResource(R.drawable.player4_selector)
                player4View.setImageResource(R.drawable.ic_computer)
                player4View.visibility = View.VISIBLE
            }
            5 -> player3View.visibility = View.VISIBLE
            6 -> {
                player3View.visibility = View.VISIBLE
                player4View.visibility = View.VISIBLE
            }
        }
        // Starts the first turn with seat index 0.
        highlightCurrentPlayer()
    }

    /**
     * Overlay views that show one combined image when tokens share a square.
     */
    private var stackedMovers = arrayOfNulls<ImageView>(2)
    /**
     * Single-token image per seat index, applied when the token first moves.
     */
    private val moverIcons = intArrayOf(R.drawable.ic_mover_1, R.drawable.ic_mover_2, R.drawable.ic_mover_3, R.drawable.ic_mover_4)

    /**
     * Redraws token images after a move: every token above 0 is shown, then each square shared by
     * two, three or four tokens gets one overlay with the combined image and the covered tokens
     * are hidden. Each case demands the exact group, so a pair never matches when a third token
     * stands on the same square.
     */
    private fun updateMoverVisibility() {
        stackedMovers[0]?.visibility = View.INVISIBLE
        stackedMovers[1]?.visibility = View.INVISIBLE

        if (position1 > 0) movers[0].visibility = View.VISIBLE
        if (position2 > 0) movers[1].visibility = View.VISIBLE
        if (position3 > 0) movers[2].visibility = View.VISIBLE
        if (position4 > 0) movers[3].visibility = View.VISIBLE

        // Next free overlay slot. Only pairs advance it before use; a triple or all four exclude
        // every pair, so they always draw into slot 0. Example: positions 5, 5, 9, 9 put 1_2 in
        // overlay 0 and 3_4 in overlay 1.
        var index = 0

        // 2 mover stacks
        if ((position1 == position2) && (position1 != position3) && (position1 != position4) && (position1 > 0) && (position2 > 0)) {
            stackedMovers[index]?.setImageResource(R.drawable.ic_mover_1_2)
            stackedMovers[index]?.x = cellX[position1 - 1].toFloat()
            stackedMovers[index]?.y = cellY[position1 - 1].toFloat()
            stackedMovers[index]?.visibility = View.VISIBLE
            movers[0].visibility = View.INVISIBLE
            movers[1].visibility = View.INVISIBLE
            index++
        }
        if ((position1 == position3) && (position1 != position2) && (position1 != position4) && (position1 > 0) && (position3 > 0)) {
            stackedMovers[index]?.setImageResource(R.drawable.ic_mover_1_3)
            stackedMovers[index]?.x = cellX[position1 - 1].toFloat()
            stackedMovers[index]?.y = cellY[position1 - 1].toFloat()
            stackedMovers[index]?.visibility = View.VISIBLE
            movers[0].visibility = View.INVISIBLE
            movers[2].visibility = View.INVISIBLE
            index++
        }
        if ((position1 == position4) && (position1 != position2) && (position1 != position3) && (position1 > 0) && (position4 > 0)) {
            stackedMovers[index]?.setImageResource(R.drawable.ic_mover_1_4)
            stackedMovers[index]?.x = cellX[position1 - 1].toFloat()
            stackedMovers[index]?.y = cellY[position1 - 1].toFloat()
            stackedMovers[index]?.visibility = View.VISIBLE
            movers[0].visibility = View.INVISIBLE
            movers[3].visibility = View.INVISIBLE
            index++
        }
        if ((position2 == position3) && (position2 != position1) && (position2 != position4) && (position2 > 0) && (position3 > 0)) {
            stackedMovers[index]?.setImageResource(R.drawable.ic_mover_2_3)
            stackedMovers[index]?.x = cellX[position2 - 1].toFloat()
            stackedMovers[index]?.y = cellY[position2 - 1].toFloat()
            stackedMovers[index]?.visibility = View.VISIBLE
            movers[1].visibility = View.INVISIBLE
            movers[2].visibility = View.INVISIBLE
            index++
        }
        if ((position2 == position4) && (position2 != position1) && (position2 != position3) && (position2 > 0) && (position4 > 0)) {
            stackedMovers[index]?.setImageResource(R.drawable.ic_mover_2_4)
            stackedMovers[index]?.x = cellX[position2 - 1].toFloat()
            stackedMovers[index]?.y = cellY[position2 - 1].toFloat()
            stackedMovers[index]?.visibility = View.VISIBLE
            movers[1].visibility = View.INVISIBLE
            movers[3].visibility = View.INVISIBLE
            index++
        }
        if ((position3 == position4) && (position3 != position1) && (position3 != position2) && (position3 > 0) && (position4 > 0)) {
            stackedMovers[index]?.setImageResource(R.drawable.ic_mover_3_4)
            stackedMovers[index]?.x = cellX[position3 - 1].toFloat()
            stackedMovers[index]?.y = cellY[position3 - 1].toFloat()
            stackedMovers[index]?.visibility = View.VISIBLE
            movers[2].visibility = View.INVISIBLE
            movers[3].visibility = View.INVISIBLE
            index++
        }

        // 3 mover stacks
        if (position1 == position2) {
            // Requiring every member above 0 keeps seats that are still off the board, whose
            // position is 0, from being drawn as a stack.
            if ((position1 == position3) && (position1 != position4) && (position1 > 0) && (position2 > 0) && (position3 > 0)) {
                stackedMovers[index]?.setImageResource(R.drawable.ic_mover_1_2_3)
                stackedMovers[index]?.x = cellX[position1 - 1].toFloat()
                stackedMovers[index]?.y = cellY[position1 - 1].toFloat()
                stackedMovers[index]?.visibility = View.VISIBLE
                movers[0].visibility = View.INVISIBLE
                movers[1].visibility = View.INVISIBLE
                movers[2].visibility = View.INVISIBLE
                index++
            }
        }
        if (position1 == position3) {
            if ((position1 == position4) && (position1 != position2) && (position1 > 0) && (position3 > 0) && (position4 > 0)) {
                stackedMovers[index]?.setImageResource(R.drawable.ic_mover_1_3_4)
                stackedMovers[index]?.x = cellX[position1 - 1].toFloat()
                stackedMovers[index]?.y = cellY[position1 - 1].toFloat()
                stackedMovers[index]?.visibility = View.VISIBLE
                movers[0].visibility = View.INVISIBLE
                movers[2].visibility = View.INVISIBLE
                movers[3].visibility = View.INVISIBLE
                index++
            }
        }
        if (position1 == position4) {
            if ((position1 == position2) && (position1 != position3) && (position1 > 0) && (position2 > 0) && (position4 > 0)) {
                stackedMovers[index]?.setImageResource(R.drawable.ic_mover_1_2_4)
                stackedMovers[index]?.x = cellX[position1 - 1].toFloat()
                stackedMovers[index]?.y = cellY[position1 - 1].toFloat()
                stackedMovers[index]?.visibility = View.VISIBLE
                movers[0].visibility = View.INVISIBLE
                movers[1].visibility = View.INVISIBLE
                movers[3].visibility = View.INVISIBLE
                index++
            }
        }
        if (position2 == position3) {
            if ((position2 == position4) && (position2 != position1) && (position2 > 0) && (position3 > 0) && (position4 > 0)) {
                stackedMovers[index]?.setImageResource(R.drawable.ic_mover_2_3_4)
                stackedMovers[index]?.x = cellX[position2 - 1].toFloat()
                stackedMovers[index]?.y = cellY[position2 - 1].toFloat()
                stackedMovers[index]?.visibility = View.VISIBLE
                movers[1].visibility = View.INVISIBLE
                movers[2].visibility = View.INVISIBLE
                movers[3].visibility = View.INVISIBLE
                index++
            }
        }

        // 4 mover stacks
        if (position1 == position2) {
            if (position1 == position3) {
                // The slot index is not advanced here because nothing is drawn after this case.
                if ((position1 == position4) && (position1 > 0) && (position2 > 0) && (position3 > 0) && (position4 > 0)) {
                    stackedMovers[index]?.setImageResource(R.drawable.ic_mover_1_2_3_4)
                    stackedMovers[index]?.x = cellX[position1 - 1].toFloat()
                    stackedMovers[index]?.y = cellY[position1 - 1].toFloat()
                    stackedMovers[index]?.visibility = View.VISIBLE
                    movers[0].visibility = View.INVISIBLE
                    movers[1].visibility = View.INVISIBLE
                    movers[2].visibility = View.INVISIBLE
                    movers[3].visibility = View.INVISIBLE
                }
            }
        }
    }

    // returns a value from min up to max - 2, inclusive
    private fun randomInRange(min: Int, max: Int): Int {
        // Example: randomInRange(0, 7) gives range 6, so Random.nextInt(6) + 0 yields 0 to 5.
        // Random.nextInt throws when range is not positive, so max must be at least min + 2.
        val range = max - (min + 1)
        return Random.nextInt(range) + min
    }

    /**
     * Marks whose turn it is: every button loses its shake and is disabled, then only the current
     * player's button shakes and accepts taps.
     */
    private fun highlightCurrentPlayer() {
        player1View.clearAnimation()
        player2View.clearAnimation()
        player3View.clearAnimation()
        player4View.clearAnimation()

        player1View.isEnabled = false
        player2View.isEnabled = false
        player3View.isEnabled = false
        player4View.isEnabled = false

        when (currentPlayer) {
            0 -> {
                player1View.startAnimation(animShake)
                player1View.isEnabled = true
            }
            1 -> {
                player2View.startAnimation(animShake)
                player2View.isEnabled = true
            }
            2 -> {
                player3View.startAnimation(animShake)
                player3View.isEnabled = true
            }
            3 -> {
                player4View.startAnimation(animShake)
                player4View.isEnabled = true
            }
        }
        // In modes 1 to 3 the last seat plays itself by posting rollDice after 700 ms. If its
        // enabled button is also tapped, whichever call comes second returns early on the
        // diceRolling guard.
        if ((gameMode == 1 && currentPlayer == 1) || (gameMode == 2 && currentPlayer == 2) || (gameMode == 3 && currentPlayer == 3)) {
            Handler(Looper.getMainLooper()).postDelayed({
                rollDice()
            }, 700)
        }
    }

    // map 1..100 snake-ladder style
    private fun computeBoardPositions() {
        // Integer division drops any remainder, e.g. a 1085 px screen still gives 108 px columns.
        cellWidth = screenWidth / 10
        cellHeight = boardView.height / 10
        boardHeight = boardView.height
        originX = 0

        // Top edge of the bottom row; each higher row is one cellHeight less. Example: a board
        // 1080 px high gives cellHeight 108 and baseY 972.
        val baseY = boardHeight - cellHeight

        // Squares zigzag: rows counted from the bottom run left to right when even (1-10, 21-30,
        // ...) and right to left when odd (11-20, 31-40, ...). Each group below fills one column,
        // so column 0 holds squares 1, 20, 21, 40, 41, 60, 61, 80, 81 and 100.
        cellX[0] = originX
        cellY[0] = baseY

        cellX[19] = originX
        cellY[19] = baseY - (cellHeight * 1)

        cellX[20] = originX
        cellY[20] = baseY - (cellHeight * 2)

        cellX[39] = originX
        cellY[39] = baseY - (cellHeight * 3)

        cellX[40] = originX
        cellY[40] = baseY - (cellHeight * 4)

        cellX[59] = originX
        cellY[59] = baseY - (cellHeight * 5)

        cellX[60] = originX
        cellY[60] = baseY - (cellHeight * 6)

        cellX[79] = originX
        cellY[79] = baseY - (cellHeight * 7)

        cellX[80] = originX
        cellY[80] = baseY - (cellHeight * 8)

        cellX[99] = originX
        cellY[99] = baseY - (cellHeight * 9)

        cellX[1] = originX + (cellWidth * 1)
        cellY[1] = baseY

        cellX[18] = originX + (cellWidth * 1)
        cellY[18] = baseY - (cellHeight * 1)

        cellX[21] = originX + (cellWidth * 1)
        cellY[21] = baseY - (cellHeight * 2)

        cellX[38] = originX + (cellWidth * 1)
        cellY[38] = baseY - (cellHeight * 3)

        cellX[41] = originX + (cellWidth * 1)
        cellY[41] = baseY - (cellHeight * 4)

        cellX[58] = originX + (cellWidth * 1)
        cellY[58] = baseY - (cellHeight * 5)

        cellX[61] = originX + (cellWidth * 1)
        cellY[61] = baseY - (cellHeight * 6)

        cellX[78] = originX + (cellWidth * 1)
        cellY[78] = baseY - (cellHeight * 7)

        cellX[81] = originX + (cellWidth * 1)
        cellY[81] = baseY - (cellHeight * 8)

        cellX[98] = originX + (cellWidth * 1)
        cellY[98] = baseY - (cellHeight * 9)

        cellX[2] = originX + (cellWidth * 2)
        cellY[2] = baseY

        cellX[17] = originX + (cellWidth * 2)
        cellY[17] = baseY - (cellHeight * 1)

        cellX[22] = originX + (cellWidth * 2)
        cellY[22] = baseY - (cellHeight * 2)

        cellX[37] = originX + (cellWidth * 2)
        cellY[37] = baseY - (cellHeight * 3)

        cellX[42] = originX + (cellWidth * 2)
        cellY[42] = baseY - (cellHeight * 4)

        cellX[57] = originX + (cellWidth * 2)
        cellY[57] = baseY - (cellHeight * 5)

        cellX[62] = originX + (cellWidth * 2)
        cellY[62] = baseY - (cellHeight * 6)

        cellX[77] = originX + (cellWidth * 2)
        cellY[77] = baseY - (cellHeight * 7)

        cellX[82] = originX + (cellWidth * 2)
        cellY[82] = baseY - (cellHeight * 8)

        cellX[97] = originX + (cellWidth * 2)
        cellY[97] = baseY - (cellHeight * 9)

        cellX[3] = originX + (cellWidth * 3)
        cellY[3] = baseY

        cellX[16] = originX + (cellWidth * 3)
        cellY[16] = baseY - (cellHeight * 1)

        cellX[23] = originX + (cellWidth * 3)
        cellY[23] = baseY - (cellHeight * 2)

        cellX[36] = originX + (cellWidth * 3)
        cellY[36] = baseY - (cellHeight * 3)

        cellX[43] = originX + (cellWidth * 3)
        cellY[43] = baseY - (cellHeight * 4)

        cellX[56] = originX + (cellWidth * 3)
        cellY[56] = baseY - (cellHeight * 5)

        cellX[63] = originX + (cellWidth * 3)
        cellY[63] = baseY - (cellHeight * 6)

        cellX[76] = originX + (cellWidth * 3)
        cellY[76] = baseY - (cellHeight * 7)

        cellX[83] = originX + (cellWidth * 3)
        cellY[83] = baseY - (cellHeight * 8)

        cellX[96] = originX + (cellWidth * 3)
        cellY[96] = baseY - (cellHeight * 9)

        cellX[4] = originX + (cellWidth * 4)
        cellY[4] = baseY

        cellX[15] = originX + (cellWidth * 4)
        cellY[15] = baseY - (cellHeight * 1)

        cellX[24] = originX + (cellWidth * 4)
        cellY[24] = baseY - (cellHeight * 2)

        cellX[35] = originX + (cellWidth * 4)
        cellY[35] = baseY - (cellHeight * 3)

        cellX[44] = originX + (cellWidth * 4)
        cellY[44] = baseY - (cellHeight * 4)

        cellX[55] = originX + (cellWidth * 4)
        cellY[55] = baseY - (cellHeight * 5)

        cellX[64] = originX + (cellWidth * 4)
        cellY[64] = baseY - (cellHeight * 6)

        cellX[75] = originX + (cellWidth * 4)
        cellY[75] = baseY - (cellHeight * 7)

        cellX[84] = originX + (cellWidth * 4)
        cellY[84] = baseY - (cellHeight * 8)

        cellX[95] = originX + (cellWidth * 4)
        cellY[95] = baseY - (cellHeight * 9)

        cellX[5] = originX + (cellWidth * 5)
        cellY[5] = baseY

        // Example with 108 px cells and baseY 972: square 15 (index 14) is in column 5, row 1, at
        // x = 540, y = 864.
        cellX[14] = originX + (cellWidth * 5)
        cellY[14] = baseY - (cellHeight * 1)

        cellX[25] = originX + (cellWidth * 5)
        cellY[25] = baseY - (cellHeight * 2)

        cellX[34] = originX + (cellWidth * 5)
        cellY[34] = baseY - (cellHeight * 3)

        cellX[45] = originX + (cellWidth * 5)
        cellY[45] = baseY - (cellHeight * 4)

        cellX[54] = originX + (cellWidth * 5)
        cellY[54] = baseY - (cellHeight * 5)

        cellX[65] = originX + (cellWidth * 5)
        cellY[65] = baseY - (cellHeight * 6)

        cellX[74] = originX + (cellWidth * 5)
        cellY[74] = baseY - (cellHeight * 7)

        cellX[85] = originX + (cellWidth * 5)
        cellY[85] = baseY - (cellHeight * 8)

        cellX[94] = originX + (cellWidth * 5)
        cellY[94] = baseY - (cellHeight * 9)

        cellX[6] = originX + (cellWidth * 6)
        cellY[6] = baseY

        cellX[13] = originX + (cellWidth * 6)
        cellY[13] = baseY - (cellHeight * 1)

        cellX[26] = originX + (cellWidth * 6)
        cellY[26] = baseY - (cellHeight * 2)

        cellX[33] = originX + (cellWidth * 6)
        cellY[33] = baseY - (cellHeight * 3)

        cellX[46] = originX + (cellWidth * 6)
        cellY[46] = baseY - (cellHeight * 4)

        cellX[53] = originX + (cellWidth * 6)
        cellY[53] = baseY - (cellHeight * 5)

        cellX[66] = originX + (cellWidth * 6)
        cellY[66] = baseY - (cellHeight * 6)

        cellX[73] = originX + (cellWidth * 6)
        cellY[73] = baseY - (cellHeight * 7)

        cellX[86] = originX + (cellWidth * 6)
        cellY[86] = baseY - (cellHeight * 8)

        cellX[93] = originX + (cellWidth * 6)
        cellY[93] = baseY - (cellHeight * 9)

        cellX[7] = originX + (cellWidth * 7)
        cellY[7] = baseY

        cellX[12] = originX + (cellWidth * 7)
        cellY[12] = baseY - (cellHeight * 1)

        cellX[27] = originX + (cellWidth * 7)
        cellY[27] = baseY - (cellHeight * 2)

        cellX[32] = originX + (cellWidth * 7)
        cellY[32] = baseY - (cellHeight * 3)

        cellX[47] = originX + (cellWidth * 7)
        cellY[47] = baseY - (cellHeight * 4)

        cellX[52] = originX + (cellWidth * 7)
        cellY[52] = baseY - (cellHeight * 5)

        cellX[67] = originX + (cellWidth * 7)
        cellY[67] = baseY - (cellHeight * 6)

        cellX[72] = originX + (cellWidth * 7)
        cellY[72] = baseY - (cellHeight * 7)

        cellX[87] = originX + (cellWidth * 7)
        cellY[87] = baseY - (cellHeight * 8)

        cellX[92] = originX + (cellWidth * 7)
        cellY[92] = baseY - (cellHeight * 9)

        cellX[8] = originX + (cellWidth * 8)
        cellY[8] = baseY

        cellX[11] = originX + (cellWidth * 8)
        cellY[11] = baseY - (cellHeight * 1)

        cellX[28] = originX + (cellWidth * 8)
        cellY[28] = baseY - (cellHeight * 2)

        cellX[31] = originX + (cellWidth * 8)
        cellY[31] = baseY - (cellHeight * 3)

        cellX[48] = originX + (cellWidth * 8)
        cellY[48] = baseY - (cellHeight * 4)

        cellX[51] = originX + (cellWidth * 8)
        cellY[51] = baseY - (cellHeight * 5)

        cellX[68] = originX + (cellWidth * 8)
        cellY[68] = baseY - (cellHeight * 6)

        cellX[71] = originX + (cellWidth * 8)
        cellY[71] = baseY - (cellHeight * 7)

        cellX[88] = originX + (cellWidth * 8)
        cellY[88] = baseY - (cellHeight * 8)

        cellX[91] = originX + (cellWidth * 8)
        cellY[91] = baseY - (cellHeight * 9)

        cellX[9] = originX + (cellWidth * 9)
        cellY[9] = baseY

        // Column 9 holds the row ends: square 10 and square 11 sit on top of each other here,
        // where the path turns upward.
        cellX[10] = originX + (cellWidth * 9)
        cellY[10] = baseY - (cellHeight * 1)

        cellX[29] = originX + (cellWidth * 9)
        cellY[29] = baseY - (cellHeight * 2)

        cellX[30] = originX + (cellWidth * 9)
        cellY[30] = baseY - (cellHeight * 3)

        cellX[49] = originX + (cellWidth * 9)
        cellY[49] = baseY - (cellHeight * 4)

        cellX[50] = originX + (cellWidth * 9)
        cellY[50] = baseY - (cellHeight * 5)

        cellX[69] = originX + (cellWidth * 9)
        cellY[69] = baseY - (cellHeight * 6)

        cellX[70] = originX + (cellWidth * 9)
        cellY[70] = baseY - (cellHeight * 7)

        cellX[89] = originX + (cellWidth * 9)
        cellY[89] = baseY - (cellHeight * 8)

        cellX[90] = originX + (cellWidth * 9)
        cellY[90] = baseY - (cellHeight * 9)
    }

    private var computerOpponent = true

    /**
     * Parallel tables: entry i sends a token from snakeHeads[i] down to snakeTails[i]. Tail 65 is
     * itself a head, so landing on 82 ends on 57 after two jumps.
     */
    private val snakeHeads = intArrayOf(13, 26, 33, 47, 55, 59, 65, 82, 92, 96, 99)
    private val snakeTails = intArrayOf(9, 2, 12, 24, 32, 38, 57, 65, 71, 72, 62)
    /**
     * Entry i lifts a token from ladderBottoms[i] to ladderTops[i]. No bottom equals a snake head,
     * so at most one table matches any square.
     */
    private val ladderBottoms = intArrayOf(10, 20, 50, 63, 87)
    private val ladderTops = intArrayOf(28, 44, 74, 85, 94)

    /**
     * Starts a move of the given number of squares for the current seat. A total above 100 skips
     * the move and passes the turn, so square 100 needs an exact roll: from 97 a 3 wins, while a 5
     * gives 102 and the token stays.
     */
    private fun moveCurrentMover(steps: Int) {
        if (movers[currentPlayer].visibility == View.INVISIBLE) {
            movers[currentPlayer].setImageResource(moverIcons[currentPlayer])
            movers[currentPlayer].visibility = View.VISIBLE
        }

        val oldPosition =
            when (currentPlayer) {
                0 -> position1
                1 -> position2
                2 -> position3
                3 -> position4
                else -> 0
            }

        val newPosition = oldPosition + steps
        if (newPosition > 100) {
            nextPlayer()
        } else {
            when (currentPlayer) {
                0 -> position1 = newPosition
                1 -> position2 = newPosition
                2 -> position3 = newPosition
                3 -> position4 = newPosition
            }

            // The stored position is updated before the animation, so end-of-move checks already
            // see it. previousPosition starts at the old square number, which as an index is the
            // next square: from 4 with a roll of 3, animateStep visits indices 4, 5, 6, i.e.
            // squares 5, 6, 7. A token at 0 starts at index 0, square 1.
            previousPosition = oldPosition
            targetStep = newPosition - 1

            animateStep()
        }
    }

    /**
     * Shows a winner dialog that cannot be cancelled and whose icon depends on seat and mode;
     * closing it requests an ad and ends the activity.
     */
    private fun showWinner(winner: Int) {
        val dialog = Dialog(this, R.style.CustomDialogDrawer)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dlg_winner)
        dialog.window!!.setLayout(screenWidth, screenWidth)
        soundPlayer.playWin()

        val icon = dialog.findViewById<ImageView>(R.id.iv_Player)
        // Branches are tried in order, so the automatic seat (index 1 in mode 1, 2 in mode 2, 3 in
        // mode 3) fails the earlier human checks and reaches the computer icon. Example: winner 2
        // in mode 2 skips branch three, which needs mode 3, 5 or 6.
        when {
            winner == 0 -> icon.setImageResource(R.drawable.ic_p1_winner)
            winner == 1 && gameMode >= 2 -> icon.setImageResource(R.drawable.ic_p2_winner)
            winner == 2 && gameMode == 3 || winner == 2 && gameMode == 5 || winner == 2 && gameMode == 6 -> icon.setImageResource(R.drawable.ic_p3_winner)
            winner == 3 && gameMode == 6 -> icon.setImageResource(R.drawable.ic_p4_winner)
            winner == 1 && gameMode == 1 || winner == 2 && gameMode == 2 || winner == 3 && gameMode == 3 -> icon.setImageResource(R.drawable.ic_computer_winner)
        }

        val close = dialog.findViewById<ImageView>(R.id.iv_close)
        close.setOnClickListener {
            appObject.adManager?.showAd(this)
            dialog.dismiss()
            finish()
        }
        dialog.show()
    }

    /**
     * Begins a turn: sets diceRolling, starts the rolling frame animation on the dice background
     * and polls for its end.
     */
    private fun rollDice() {
        if (diceRolling || moving) return
        diceRolling = true
        diceView.bringToFront()
        diceView.visibility = View.VISIBLE
        diceView.setBackgroundResource(R.drawable.ic_3d_dice_roll)
        // Clears the face left from the previous roll so only the animation shows.
        diceView.setImageResource(0)
        val diceAnim = diceView.background as AnimationDrawable
        diceAnim.start()
        waitForDiceAnimation(diceAnim)
        soundPlayer.playDiceRoll()
    }

    private fun showDiceResult() {
        // 0 to 5, one value per die face; the move uses result + 1.
        val result = randomInRange(0, 7)
        diceView.setBackgroundResource(0)
        when (result) {
            0 -> diceView.setImageResource(R.drawable.dice_1)
            1 -> diceView.setImageResource(R.drawable.dice_2)
            2 -> diceView.setImageResource(R.drawable.dice_3)
            3 -> diceView.setImageResource(R.drawable.dice_4)
            4 -> diceView.setImageResource(R.drawable.dice_5)
            5 -> diceView.setImageResource(R.drawable.dice_6)
        }

        // diceRolling must be cleared before moveCurrentMover, because animateStep returns at once
        // while it is set and the token would not be animated.
        Handler(Looper.getMainLooper()).postDelayed({
            diceView.visibility = View.INVISIBLE
            diceRolling = false
            moveCurrentMover(result + 1)
        }, 1000)
    }

    /**
     * Slides the current token straight to a snake or ladder end in 1000 ms. Its end handler
     * checks for a winner, then calls applySnakeOrLadder again so chained squares resolve; only
     * when nothing applies does the turn pass.
     */
    private fun animateJump(newX: Int, newY: Int) {
        if (diceRolling || moving) return
        moving = true

        val animJumpX = ObjectAnimator.ofFloat(movers[currentPlayer], "translationX", newX.toFloat())
        animJumpX.duration = 1000
        val animJumpY = ObjectAnimator.ofFloat(movers[currentPlayer], "translationY", newY.toFloat())
        animJumpY.duration = 1000

        val animSet = AnimatorSet()
        animSet.play(animJumpX).with(animJumpY)
        animSet.start()

        animSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                moving = false
                when {
                    position1 == 100 -> showWinner(0)
                    position2 == 100 -> showWinner(1)
                    position3 == 100 -> showWinner(2)
                    position4 == 100 -> showWinner(3)
                    else -> {
                        if (!applySnakeOrLadder()) {
                            nextPlayer()
                        }
                        // Runs even when another jump has just started, so stacks are redrawn from
                        // the updated positions.
                        updateMoverVisibility()
                    }
                }
            }
        })
    }

    /**
     * Moves the token one cell per call in 300 ms and restarts itself from its end listener until
     * targetStep is reached.
     */
    private fun animateStep() {
        if (diceRolling || moving) return
        moving = true
        soundPlayer.playStep()
        val animX =
            ObjectAnimator.ofFloat(movers[currentPlayer], View.TRANSLATION_X, cellX[previousPosition].toFloat()).apply {
                duration = 300
            }
        val animY =
            ObjectAnimator.ofFloat(movers[currentPlayer], View.TRANSLATION_Y, cellY[previousPosition].toFloat()).apply {
                duration = 300
            }
        val animSet = AnimatorSet()
        animSet.play(animX).with(animY)
        animSet.start()
        animSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Cleared before the next step or jump, since both return early while moving is
                // set.
                moving = false
                if (previousPosition != targetStep) {
                    previousPosition++
                    animateStep()
                } else {
                    // Resetting both to 0 leaves no step state behind for the next move.
                    previousPosition = 0
                    targetStep = 0
                    // Seats are checked in index order; positions above 100 are never stored, so
                    // 100 is reached only by an exact roll.
                    when {
                        position1 == 100 -> showWinner(0)
                        position2 == 100 -> showWinner(1)
                        position3 == 100 -> showWinner(2)
                        position4 == 100 -> showWinner(3)
                        else -> {
                            // When a snake or ladder applies, the redraw and the turn change are
                            // left to the end handler of animateJump.
                            if (!applySnakeOrLadder()) {
                                updateMoverVisibility()
                                nextPlayer()
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Advances the turn in a cycle, e.g. with three players 0, 1, 2, 0.
     */
    private fun nextPlayer() {
        currentPlayer++
        if (currentPlayer > (playerCount - 1)) currentPlayer = 0
        highlightCurrentPlayer()
    }

    /**
     * Checks once a second whether the drawable shows its last frame, comparing frame objects by
     * identity, and reschedules itself until it does.
     */
    private fun waitForDiceAnimation(anim: AnimationDrawable) {
        Handler(Looper.getMainLooper()).postDelayed({
            if (anim.current === anim.getFrame(anim.numberOfFrames - 1)) {
                showDiceResult()
            } else waitForDiceAnimation(anim)
        }, 1000)
    }

    /**
     * Reads the current seat's square; if it is a snake head or ladder bottom, it stores the other
     * end as the new position, starts animateJump and returns true. Snakes are scanned first, and
     * a square of 0 matches neither table.
     */
    private fun applySnakeOrLadder(): Boolean {
        val position =
            when (currentPlayer) {
                0 -> position1
                1 -> position2
                2 -> position3
                3 -> position4
                else -> 0
            }

        for (snakeIndex in snakeHeads.indices) {
            if (snakeHeads[snakeIndex] == position) {
                soundPlayer.playSnake()
                // Table entries are square numbers, so 1 is subtracted to index the coordinate
                // arrays.
                val newX = cellX[snakeTails[snakeIndex] - 1]
                val newY = cellY[snakeTails[snakeIndex] - 1]
                when (currentPlayer) {
                    0 -> position1 = snakeTails[snakeIndex]
                    1 -> position2 = snakeTails[snakeIndex]
                    2 -> position3 = snakeTails[snakeIndex]
                    3 -> position4 = snakeTails[snakeIndex]
                }
                animateJump(newX, newY)
                return true
            }
        }

        for (ladderIndex in ladderBottoms.indices) {
            if (ladderBottoms[ladderIndex] == position) {
                soundPlayer.playLadder()
                val newX = cellX[ladderTops[ladderIndex] - 1]
                val newY = cellY[ladderTops[ladderIndex] - 1]
                when (currentPlayer) {
                    0 -> position1 = ladderTops[ladderIndex]
                    1 -> position2 = ladderTops[ladderIndex]
                    2 -> position3 = ladderTops[ladderIndex]
                    3 -> position4 = ladderTops[ladderIndex]
                }
                animateJump(newX, newY)
                return true
            }
        }

        return false
    }

}
