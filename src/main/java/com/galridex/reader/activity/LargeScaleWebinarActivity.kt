/*
 * Builds the screen in code: a label, an Options button and a frame that holds the player
 * fragment. Each stream load replaces the frame's fragment with a fresh player and bumps a
 * counter. The frame's generated id is kept through the saved state, so fragments restored after
 * recreation find their container. The options sheet calls back into the three option methods.
 */
package com.galridex.reader.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.reader.fragments.LargeScaleWebinarOptionsSheet
import com.galridex.reader.fragments.WebinarPlayerFragment

/**
 * A large-scale webinar: the class streamed to many viewers (STREAM_URL) instead of a meeting.
 * Its options sheet reloads the stream (one), joins the interactive class when the server gave a
 * participant token (two; DYTE_PARTICIPANT_AUTH_TOKEN and the meeting's other extras are passed
 * on to DyteMeetingActivity) and leaves (three).
 */
class LargeScaleWebinarActivity : AppCompatActivity() {
    lateinit var streamLabel: TextView
    /**
     * Counts loadStream calls, the first coming from onCreate; it can be read from outside but is
     * changed only here.
     */
    var streamLoads = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        streamLabel = TextView(this).apply { setTextColor(0xFF000000.toInt()) }
        val options = Button(this).apply {
            text = "Options"
            setOnClickListener { showOptions() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(streamLabel)
            addView(options)
            addView(FrameLayout(this@LargeScaleWebinarActivity).apply {
                // A saved value of 0 means no id was saved, so a new one is generated.
                id = savedInstanceState?.getInt("playerContainer", 0)?.takeIf { it != 0 } ?: View.generateViewId()
                playerContainer = id
            })
        })
        loadStream()
    }

    /**
     * Set in onCreate before loadStream uses it, and saved so the player's container keeps its id.
     */
    private var playerContainer = 0

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("playerContainer", playerContainer)
    }

    /** (Re)starts the stream's player. */
    private fun loadStream() {
        streamLoads++
        val url = intent.getStringExtra("STREAM_URL") ?: ""
        streamLabel.text = "Streaming $url"
        // commitNow replaces the player at once, so a reload from the sheet swaps it immediately.
        supportFragmentManager.beginTransaction()
            .replace(playerContainer, WebinarPlayerFragment.newInstance(url), "player").commitNow()
    }

    fun showOptions() {
        LargeScaleWebinarOptionsSheet.newInstance(true, isOptionTwoAvailable())
            .show(supportFragmentManager, "webinarOptions")
    }

    fun isOptionTwoAvailable(): Boolean = !intent.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN").isNullOrEmpty()

    fun onOptionOneClicked() {
        loadStream()
    }

    fun onOptionTwoClicked() {
        // Copies every extra of this intent, the token included, to the meeting activity.
        startActivity(Intent(this, DyteMeetingActivity::class.java).putExtras(intent))
        finish()
    }

    fun onOptionThreeClicked() {
        finish()
    }
}
