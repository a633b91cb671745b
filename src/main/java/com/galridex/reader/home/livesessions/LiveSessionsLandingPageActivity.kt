package com.galridex.reader.home.livesessions

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.learn.reader.R
import com.galridex.reader.activity.DyteMeetingActivity
import com.galridex.reader.activity.LargeScaleWebinarActivity
import com.galridex.reader.network.ApiClient
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.SessionUtility
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

/**
 * The live session's landing page (opened with ITEM_ID): the class's title and state from
 * GET liveclass/<id>; before the start a countdown to it, while live a Join button that asks
 * POST liveclass/<id>/join for the participant token and opens DyteMeetingActivity with it
 * (LargeScaleWebinarActivity with the stream for a large-scale webinar). trigger_registration
 * registers the user first (POST liveclass/<id>/register); show_bottom_sheet adds the paid order's
 * sheet (ORDER_ID). Opened with no session, it goes on to home as a finished login does (to the
 * login's GO_TO_TAB first; ORDER_DETAILS with the login's extras).
 */
open class LiveSessionsLandingPageActivity : AppCompatActivity() {
    lateinit var title: TextView
    lateinit var status: TextView
    lateinit var joinButton: Button
    private val handler = Handler(Looper.getMainLooper())
    private var startEpoch = 0L
    private var itemId = ""
    var sheet: BottomSheetDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        itemId = intent.getStringExtra("ITEM_ID") ?: return goHome()
        title = TextView(this).apply { textSize = 20f; setTextColor(0xFF000000.toInt()) }
        status = TextView(this).apply { setTextColor(0xFF333333.toInt()) }
        joinButton = Button(this).apply {
            text = "Join live class"
            visibility = View.GONE
            setOnClickListener { join() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(title)
            addView(status)
            addView(joinButton)
        })
        if (intent.getBooleanExtra("show_bottom_sheet", false)) {
            sheet = BottomSheetDialog(this).apply {
                setContentView(TextView(context).apply {
                    setPadding(32, 32, 32, 32)
                    val order = intent.getStringExtra("ORDER_ID")
                    text = paidText(order?.let { getString(R.string.live_session_order, it) } ?: "")
                })
                show()
            }
        }
        load(if (intent.getBooleanExtra("trigger_registration", false)) "/register" else "")
    }

    /**
     * The paid order's sheet's words, with the order's part ("" without an order): here the payer
     * is the one logged in.
     */
    open fun paidText(order: String) = getString(R.string.live_session_paid, order)

    private fun goHome() {
        val session = SessionUtility.getInstance(this)
        val tab = intent.getStringExtra("GO_TO_TAB").takeUnless { it.isNullOrEmpty() }
            ?: if (session.shouldOpenLibrary()) AppUtils.getHomeTab(this)
            else if (session.isStoreFlow()) "STORE" else AppUtils.getDefaultTab(this)
        session.setPendingOrder(null)
        session.setPendingCourse(null)
        val home = AppUtils.getHomeIntent(this).putExtra("IS_FROM_LOGIN_REGISTER", true)
        // The order's page gets the login's extras (its ORDER_ID), as from the finished login.
        if (tab == "ORDER_DETAILS") home.putExtras(intent)
        startActivity(home.putExtra("GO_TO_TAB", tab))
        finish()
    }

    private fun background(path: String, post: Boolean, done: (Int, String) -> Unit) {
        Thread {
            val (code, body) = try {
                val response = if (post) ApiClient.doPostRequest(path, HashMap())
                else ApiClient.doGetRequest(path, HashMap())
                response.statusCode to (response.response ?: "")
            } catch (e: Exception) {
                0 to (e.message ?: "No connection")
            }
            runOnUiThread { if (!isFinishing) done(code, body) }
        }.start()
    }

    /** Loads the class; with "/register", registers the user for it first. */
    private fun load(action: String = "") {
        status.text = "Loading…"
        background("liveclass/$itemId$action", action.isNotEmpty()) { code, body ->
            if (code != 200) {
                status.text = body
                return@background
            }
            val live = JSONObject(body)
            title.text = live.optString("title")
            when (live.optString("status")) {
                "scheduled" -> {
                    startEpoch = System.currentTimeMillis() + live.optLong("startsIn")
                    tick()
                }
                "live" -> {
                    status.text = "Live now"
                    joinButton.visibility = View.VISIBLE
                }
                else -> status.text = "This live class has ended"
            }
        }
    }

    private val ticker = Runnable { tick() }

    /** Shows the time left to the start each second; at the start, loads the class again. */
    private fun tick() {
        val left = startEpoch - System.currentTimeMillis()
        if (left <= 0) {
            load()
            return
        }
        status.text = "Starts in " + countdown(left)
        handler.postDelayed(ticker, 1000)
    }

    private fun join() {
        joinButton.isEnabled = false
        background("liveclass/$itemId/join", true) { code, body ->
            joinButton.isEnabled = true
            if (code != 200) {
                status.text = body
                return@background
            }
            val token = JSONObject(body)
            // A large-scale webinar is watched as a stream; any other class is a meeting.
            val screen = if (token.optString("streamUrl").isEmpty()) DyteMeetingActivity::class.java
            else LargeScaleWebinarActivity::class.java
            startActivity(Intent(this, screen).apply {
                putExtra("STREAM_URL", token.optString("streamUrl"))
                putExtra("DYTE_PARTICIPANT_AUTH_TOKEN", token.optString("authToken"))
                putExtra("ITEM_ID", token.optString("itemId"))
                putExtra("COURSE_ID", token.optString("courseId"))
                putExtra("COURSE_ASSET_TYPE", token.optString("type"))
                putExtra("CHAT_ENABLED", token.optBoolean("chatEnabled", true))
                putExtra("ADMIN_ID", token.optString("adminId"))
                putExtra("CHAT_TOKEN", token.optString("chatToken"))
            })
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        super.onDestroy()
    }

    companion object {
        /** "D days HH:MM:SS" (days only when a day or more is left). */
        fun countdown(millis: Long): String {
            val total = millis / 1000
            val days = total / 86400
            val clock = String.format("%02d:%02d:%02d", total % 86400 / 3600, total % 3600 / 60, total % 60)
            return if (days > 0) "$days days $clock" else clock
        }
    }
}
