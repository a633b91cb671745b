/*
 * Hosts a live class inside a Dyte meeting, with class events arriving over STOMP. onCreate reads
 * the launch extras, builds the meeting client, the class view model and the two chat view models,
 * then observes DyteMeetingViewModel so the container switches between loader, error, default
 * meeting and layout fragments. When the room join completes, meetingListener sets connected,
 * starts a one-minute watch-time timer and calls subscribeTopics. subscribeTopics opens the STOMP
 * connection, and its two subscriptions feed class, chat, block, poll and leaderboard events into
 * the view models. Poll answers go back over the same client, watch time is reported on stop and
 * destroy, and leaving always goes through leaveRoom before finish.
 */
package com.galridex.reader.activity

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import io.reactivex.Completable
import io.reactivex.CompletableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import com.google.gson.Gson
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.fragments.ActiveSpeakerFragment
import com.galridex.reader.models.BlockChatModel
import com.galridex.reader.models.LeaderBoardDetail
import com.galridex.reader.models.PollAddTime
import com.galridex.reader.models.PollAnswer
import com.galridex.reader.models.PollAnswerResponse
import com.galridex.reader.models.PollAnswerStats
import com.galridex.reader.models.PollDetail
import com.galridex.reader.models.WebinarChatModel
import com.galridex.reader.models.toPollAnswerStats
import com.galridex.reader.utility.AppLog
import com.galridex.reader.utility.DialogUtils
import com.galridex.reader.utility.ScreenUtils
import com.galridex.reader.utility.SessionUtility

import events.LiveClassEvent
import res.IdResources
import res.LayoutIds

import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.DyteUIKitConfig
import dyte.io.uikit.DyteUIKitFlag
import dyte.io.uikit.DyteUIKitFlags
import dyte.io.uikit.DyteUIKitInfo
import dyte.io.uikit.screens.DyteFragmentNavigator
import dyte.io.uikit.screens.DyteMeetingFragment
import dyte.io.uikit.screens.DyteMeetingViewModel
import dyte.io.uikit.screens.DyteMeetingViewModel.MeetingViewState
import dyte.io.uikit.screens.webinar.DyteWebinarFragment
import dyte.io.uikit.view.dialogs.DyteLeaveMeetingDialog
import io.dyte.core.DyteMobileClient
import io.dyte.core.feat.DytePlugin
import io.dyte.core.listeners.DyteBroadcastMessageListener
import io.dyte.core.listeners.DyteMeetingRoomEventsListener
import io.dyte.core.listeners.DytePluginEventsListener
import io.dyte.core.models.DyteMeetingInfoV2
import dyte.io.uikit.view.DyteErrorView
import dyte.io.uikit.view.DyteLoaderView

import viewmodels.ChatViewModel
import viewmodels.ChatViewModelFactory
import viewmodels.DyteLiveClassViewModel
import viewmodels.PrivateChatViewModel
import viewmodels.PrivateChatViewModelFactory

import ua.naiksoftware.stomp.Stomp
import ua.naiksoftware.stomp.StompClient
import ua.naiksoftware.stomp.dto.StompHeader

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import org.json.JSONObject

class DyteMeetingActivity : AppCompatActivity() {
    /**
     * Live class id taken from the "ITEM_ID" extra, used in the STOMP URL, both topic names and
     * watch-time reports; toString() turns a missing extra into the text "null".
     */
    private lateinit var itemId: String
    private lateinit var courseId: String
    private lateinit var courseAssetType: String
    private lateinit var container:FrameLayout
    private lateinit var applicationLevel: ApplicationLevel
    private lateinit var authToken:String
    private lateinit var viewModel: DyteMeetingViewModel
    private lateinit var meetingRoomProgressBar: ProgressBar
    private lateinit var dyteLiveClassViewModel: DyteLiveClassViewModel
    /**
     * Client built in connectDyte; the broadcast, room-event and plugin listeners are registered
     * on it.
     */
    private var meetingRoom: DyteMobileClient? = null
    private var stompClient: StompClient? = null
    /**
     * Null until subscribeTopics first runs, then replaced by disposeSubscriptions; holds both
     * topic subscriptions and every poll-answer send.
     */
    private var compositeDisposable: CompositeDisposable? = null
    private lateinit var chatViewModel: ChatViewModel
    private lateinit var privateChatViewModel: PrivateChatViewModel
    /**
     * Per-chat message limits from the extras, defaulting to 100 (private) and 500 (group); pushed
     * into the chat view models only when chatInitialized is true.
     */
    private var privateChatMessageLimit: Long = 0
    private var groupChatMessageLimit: Long = 0
    private var chatEnabled: Boolean = true
    private var privateChatEnabled: Boolean = true
    private var userBlockedForChat: Boolean = false
    private var chatToken: String? = ""
    private lateinit var adminId: String
    /**
     * True only when the "graphyChatEnabled" config value equals "true" ignoring case; gates
     * copying the intent's chat settings into the view models.
     */
    private var chatInitialized = false
    private var sessionUtility: SessionUtility? = null
    private var refreshTimer: Timer? = null
    private var refreshTask: TimerTask? = null
    /**
     * Start of the current unreported watch interval; startTimer and every refresh tick reset it,
     * so reportWatchTime only sends the time since the last full minute.
     */
    var startTimeMillis = System.currentTimeMillis() // start timestamp
    /**
     * Guards startTimer against scheduling twice; reportWatchTime clears it when it cancels the
     * timer.
     */
    private var timerRunning = false
    /**
     * Set only by onMeetingRoomJoinCompleted, so watch time is never counted before the room is
     * joined.
     */
    private  var connected = false

    /**
     * Keeps a poll result on screen for 2000 ms; onTick does nothing and onFinish asks the class
     * view model to dismiss the result.
     */
    private inner class PollAnswerTimer(
        millisInFuture: Long,
        countDownInterval: Long
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {
            dyteLiveClassViewModel.dismissPollResult()
        }

    }
    /**
     * Error handler for the public-topic subscription; it only logs, and under RxJava the
     * subscription ends after the error.
     */
    private val TopicErrorLogger: (Throwable) -> Unit =  { t: Throwable ->
        Log.e("TAG", "Error on subscribe topic", t)
    }
    /**
     * Same logging for the per-user queue subscription.
     */
    private val TopicErrorLogger2: (Throwable) -> Unit =  { t: Throwable ->
        Log.e("TAG", "Error on subscribe topic", t)
    }
    /**
     * Error handler for poll-answer sends.
     */
    private val StompEchoErrorLogger: (Throwable) -> Unit =  { t: Throwable ->
        Log.e("TAG", "Error send STOMP echo", t)
    }

    /**
     * Runs a STOMP send on the io scheduler, disposes it on a new thread and delivers completion
     * or error on the main thread.
     */
    private fun createSchedulerTransformer(): CompletableTransformer {
        return CompletableTransformer { upstream: Completable ->
            upstream
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }



    /**
     * Runs once the meeting join completes. It creates a new STOMP client whose URL carries the
     * user id, the live class id, the PARTICIPANT role and the asset type, and authenticates with
     * the app auth token header. Both sides expect a heartbeat every 1000 ms.
     */
    private fun subscribeTopics() {
        val applicationLevelInstance = ApplicationLevel.getInstance()
        val headers: MutableList<StompHeader> = ArrayList<StompHeader>()
        headers.add(
            StompHeader(
                "authorization",
                applicationLevelInstance.getAuthToken()
            )
        )

        val type = Stomp.ConnectionProvider.OKHTTP
        val url1 ="https://school.example/t/api/campaign/public/ws?userId="
        val url2:String = applicationLevelInstance .getUserId_2()+"&liveClassId="+itemId+"&role=PARTICIPANT&type="+courseAssetType
        val url = url1+url2
        stompClient = Stomp.over(type, url)
        stompClient?.withClientHeartbeat(1000)?.withServerHeartbeat(1000)
        stompClient?.connect(headers)
        // Must run before the subscribe calls below: it disposes any earlier subscriptions and
        // ensures compositeDisposable is non-null for the !! adds.
        disposeSubscriptions()
        // Class-wide topic. Each message is parsed once as JSON to read "event", then Gson parses
        // the whole payload again into the model that event needs.
        stompClient?.topic("/topic/public."+itemId)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())!!.subscribe(
            {topicMessage ->
                val payload = JSONObject(topicMessage.payload)
                val event = payload.get("event")
                val gson = Gson()
                val blockChatModel = gson.fromJson(topicMessage.payload,BlockChatModel::class.java)
                val userId = blockChatModel.userId
                var currentUserId =  applicationLevelInstance.getUserId_2()

                // A class end finishes with result code 0 directly, not through finishWithResult,
                // so the caller does not see RESULT_OK here.
                if (event == LiveClassEvent.CLASS_ENDED.value) {
                    setResult(0)
                    finish()
                } else if(event == LiveClassEvent.CHAT_ENABLED.value) {

                    val webinarChatModal = gson.fromJson(topicMessage.payload,
                        WebinarChatModel::class.java)
                    // The chat state comes from the event name alone; the parsed payload does not
                    // affect it.
                    chatViewModel.setChatEnabled(true)
                } else if(event == LiveClassEvent.CHAT_DISABLED.value){

                    val webinarChatModal = gson.fromJson(topicMessage.payload,
                        WebinarChatModel::class.java)
                    chatViewModel.setChatEnabled(false)
                } else if(event == LiveClassEvent.PRIVATE_CHAT_ENABLED.value) {
                    // private chat enabled
                    val webinarChatModal = gson.fromJson(topicMessage.payload,
                        WebinarChatModel::class.java)
                    privateChatViewModel.setPrivateChatEnabled(true)
                } else if(event == LiveClassEvent.PRIVATE_CHAT_DISABLED.value){
                    // private chat disabled
                    val webinarChatModal = gson.fromJson(topicMessage.payload,
                        WebinarChatModel::class.java)
                    privateChatViewModel.setPrivateChatEnabled(false)
                } else if(event == LiveClassEvent.POLL_LEADERBOARD.value){
                    // leader board available
                    val leaderBoard = gson.fromJson(topicMessage.payload,
                        LeaderBoardDetail::class.java)
                    // Poll and class leaderboards arrive as different events but fill the same
                    // leaderboard state.
                    dyteLiveClassViewModel.setLeaderBoard(leaderBoard)

                } else if(event == LiveClassEvent.LIVE_CLASS_LEADERBOARD.value){
                    // leader board available
                    val leaderBoard = gson.fromJson(topicMessage.payload,
                        LeaderBoardDetail::class.java)
                    dyteLiveClassViewModel.setLeaderBoard(leaderBoard)

                } else if(event == LiveClassEvent.POLL_CREATE.value){
                    // The previous poll is cleared before the new one is set, so the two polls'
                    // states are never mixed.
                    dyteLiveClassViewModel.clearPoll()
                    val poll = gson.fromJson(topicMessage.payload,
                        PollDetail::class.java)
                    dyteLiveClassViewModel.setPoll(poll)
                } else if(event == LiveClassEvent.POLL_END.value){

                    // A poll end shows stats only to a user who has an active poll and has not
                    // submitted. pollSubmitted must already hold a value or !! throws. The end
                    // epoch becomes now and the result is dismissed about 2 s later.
                    if(dyteLiveClassViewModel.pollSubmitted().value!! != true && dyteLiveClassViewModel.currentPoll().value != null) {
                        dyteLiveClassViewModel.setPollEndEpoch(System.currentTimeMillis())
                        val response = gson.fromJson(topicMessage.payload,
                            PollAnswerStats::class.java)
                        dyteLiveClassViewModel.setPollAnswerStats(response)
                        dyteLiveClassViewModel.showPollResult()
                        val timer = PollAnswerTimer(2000,1000)
                        timer.start()
                    }

                } else if(event == LiveClassEvent.POLL_ADD_TIME.value){
                    val response = gson.fromJson(topicMessage.payload, PollAddTime::class.java)
                    // Extending a poll replaces the end epoch with the server's endEpoch.
                    dyteLiveClassViewModel.setPollEndEpoch(response.endEpoch)
                }

            },TopicErrorLogger
        ).let {
            // Adding the subscription lets onDestroy or the next disposeSubscriptions end it.
            compositeDisposable!!.add(
                it
            )
        }


        // Queue for this user alone, addressed by live class id and user id.
        stompClient?.topic("/queue/liveclass."+itemId+".user."+ applicationLevelInstance .getUserId_2())
            ?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())!!.subscribe(
                {topicMessage ->
                    val payload = JSONObject(topicMessage.payload)
                    val event = payload.get("event")
                   var currentUserId =  applicationLevelInstance.getUserId_2()
                    val gson = Gson()

                    // A status reply is acted on only when "code" is 400 and data.event is
                    // POLL_ANSWER. A missing code reads as 0 and missing data gives a null inner
                    // event, so both fall through. When it matches, the reply's data is converted
                    // to stats and shown like a normal poll result.
                    if (event == LiveClassEvent.EVENT_STATUS.value) {
                        val root = JSONObject(topicMessage.payload)
                        val code = root.optInt("code", 0)
                        val data = root.optJSONObject("data")
                        val innerEvent = data?.optString("event")

                        if (code == 400 && innerEvent == LiveClassEvent.POLL_ANSWER.value) {
                            val json = topicMessage.payload.toString()
                            val gson = Gson()
                            val answerResponse = gson.fromJson(
                                json,
                                com.galridex.reader.models.PollAnswerResponse::class.java
                            )
                            answerResponse.data?.let { data ->
                                val stats = data.toPollAnswerStats()
                                dyteLiveClassViewModel.setPollAnswerStats(stats)
                                dyteLiveClassViewModel.showPollResult()
                                val timer = PollAnswerTimer(2000, 1000)
                                timer.start()
                            }
                        }
                    }else if(event == LiveClassEvent.USER_BLOCKED.value){
                        // USER_BLOCKED
                        chatViewModel.setUserBlocked(true)
                        chatViewModel.blockUser(currentUserId)

                    } else if(event == LiveClassEvent.POLL_CREATE.value){
                        dyteLiveClassViewModel.clearPoll()
                        val poll = gson.fromJson(topicMessage.payload,
                            PollDetail::class.java)
                        // A poll can also be sent to this user alone; it is handled the same way
                        // as on the public topic.
                        dyteLiveClassViewModel.setPoll(poll)
                    }  else if(event == LiveClassEvent.USER_UNBLOCKED.value){
                        // USER_UNBLOCKED
                        chatViewModel.setUserBlocked(false)
                        chatViewModel.unblockUser(currentUserId)
                    }else if(event == LiveClassEvent.POLL_ANSWER.value){
                        //poll answer stats event
                        val response = gson.fromJson(topicMessage.payload,
                            PollAnswerStats::class.java)
                        // Stats addressed to this user are shown at once and dismissed by the 2 s
                        // timer, whether or not the user submitted.
                        dyteLiveClassViewModel.setPollAnswerStats(response)
                        dyteLiveClassViewModel.showPollResult()
                        val timer = PollAnswerTimer(2000,1000)
                        timer.start()

                    } else if(event == LiveClassEvent.LIVE_CLASS_LEADERBOARD.value){
                        // leader board available
                        val leaderBoard = gson.fromJson(topicMessage.payload,
                            LeaderBoardDetail::class.java)
                        dyteLiveClassViewModel.setLeaderBoard(leaderBoard)
                    }

                },TopicErrorLogger2
            ).let {
                compositeDisposable!!.add(
                    it
                )
            }
    }

    /**
     * The cast is nullable, so a missing input service still clears focus.
     */
    private fun hideKeyboard(v:View){
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        imm?.hideSoftInputFromWindow(v.windowToken,0)
        v.clearFocus()

    }

    /**
     * Every touch-down hides the keyboard and clears focus of the focused view first; the event is
     * still passed on, so the touch reaches its target.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN){
            val v = this.currentFocus
            if(v!=null)
                hideKeyboard(v)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Called at the end of onCreate after viewModel.start(). It wires view states, fragment
     * navigation, loader visibility, poll submission and the back-press callback.
     */
    private fun observeViewModel() {
        val viewStateLiveData = viewModel.meetingState
        viewStateLiveData.observe(this) { viewState ->
            when (viewState) {
                is MeetingViewState.Error -> showError(viewState.exception)
                MeetingViewState.Loading -> showLoadingView()
                MeetingViewState.Default -> showDefaultFragment()
                // Both leaveRoom callbacks finish, so the activity closes whether leaving succeeds
                // or fails.
                MeetingViewState.Leave -> {
                    viewModel.meeting.leaveRoom(
                        { finish() },
                        {
                            finish()
                        }
                    )
                }
                MeetingViewState.Finish -> {
                    finish()
                }
                // Grid stores layout mode false and Spotlight stores true; the fragment shown then
                // depends only on orientation.
                MeetingViewState.GridLayout ->
                {
                    dyteLiveClassViewModel.setLayoutMode(false)
                    showWebinarFragmentForLayout()
                }
                MeetingViewState.SpotlightLayout ->
                {
                    dyteLiveClassViewModel.setLayoutMode(true)
                    showWebinarFragmentForLayout()
                }

                else -> AppLog.log("DyteMeetingActivity::onCreate::cant process state", viewState?.javaClass?.simpleName as String)
            }
        }

        // collectLatest acts on the most recent fragment id. The collection is tied to
        // lifecycleScope and ends when the activity is destroyed.
        lifecycleScope.launch {
            val fragmentId =  viewModel.currentFragmentId as Flow<String>
            fragmentId.collectLatest { currentFragmentId ->
                DyteFragmentNavigator.show(this@DyteMeetingActivity, container, currentFragmentId)
            }
        }

        val loadingBarVisibilityLiveData = viewModel.loaderVisibility

        // Shows the meeting progress bar while the loader flag is true and removes it from layout
        // otherwise.
        loadingBarVisibilityLiveData.observe(this) {
            meetingRoomProgressBar.visibility = if(it) View.VISIBLE else View.GONE
        }


        // poll flow
        dyteLiveClassViewModel.pollSubmitted().observe(this){value->
            if(value && stompClient != null && compositeDisposable != null) {
                val selected = dyteLiveClassViewModel.selectedOptions()
                val pollId = dyteLiveClassViewModel.currentPoll().value!!.id
                val submittedAtEpoch = System.currentTimeMillis()
                val pollAnswer: PollAnswer =
                    PollAnswer(pollId, submittedAtEpoch, selected)

                sendPollAnswer(pollAnswer)
            }

        }

        // Every back press goes to onBackPressedHandler while the callback stays enabled.
        onBackPressedDispatcher.addCallback(backPressCallback)
    }

    /**
     * Immersive full-screen flags that hide the status and navigation bars; called on focus gain
     * outside portrait.
     */
    fun hideSystemUi() {
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = flags
    }


    /**
     * Returns early if the top fragment is already DyteMeetingFragment, so repeated Default states
     * do not recreate it. It clears loader or error views added straight to the container before
     * the replace.
     */
    private fun showDefaultFragment() {
        val currentFragment = supportFragmentManager.fragments.lastOrNull()
        if (currentFragment is DyteMeetingFragment) return
        container.removeAllViews()
        val chatFragment = DyteMeetingFragment()
        supportFragmentManager.beginTransaction().replace(IdResources.clContainer, chatFragment).commit()
    }

    /**
     * The error view replaces the container contents, and its callback closes the activity.
     */
    private fun showError(exception: Exception?) {
        AppLog.log("DyteMeetingActivity::", "showError::")
        val errorView = DyteErrorView(this)
        container.removeAllViews()
        container.addView(errorView)
        errorView.setup(exception) { this@DyteMeetingActivity.finish() }
    }

    private fun showLoadingView() {
        AppLog.log("DyteMeetingActivity::", "showLoading::")
        val loaderView = DyteLoaderView(this)
        container.removeAllViews()
        container.addView(loaderView)
    }

    /**
     * Shows the leave dialog at 90% of the width when getOrientation returns 1 and at 60%
     * otherwise; the ratio is applied after show().
     */
    private fun showDialogWithWidth() {
        val meetingRoom = viewModel.meeting
        val settings = DyteUIKitBuilder.dyteUIKit.designTokens
        val dialog = DyteLeaveMeetingDialog(this, meetingRoom, settings)
        dialog.show()
        if (ScreenUtils.getOrientation(this) == 1) {
            DialogUtils.setWidthRatio(dialog, 0.9f)
        } else {
            DialogUtils.setWidthRatio(dialog, 0.6f)
        }
    }


    /**
     * Chooses DyteWebinarFragment when getOrientation returns 1 and ActiveSpeakerFragment
     * otherwise, after removing views added straight to the container.
     */
    private fun showWebinarFragmentForLayout(){
        AppLog.log("DyteMeetingActivity::", "showWebinarFragment::")
        container.removeAllViews()
        if (ScreenUtils.getOrientation(this) == 1) {
            AppLog.log("DyteMeetingActivity::", "showWebinarFragment::dyte")
            supportFragmentManager.beginTransaction().replace(IdResources.clContainer, DyteWebinarFragment()).commit()
        } else {
            AppLog.log("DyteMeetingActivity::", "showWebinarFragment::activespeaker")
            supportFragmentManager.beginTransaction().replace(IdResources.clContainer, ActiveSpeakerFragment()).commit()
        }
    }

    /**
     * Builds the UI kit with all four flags false and keeps its meeting client. The broadcast and
     * plugin listeners share darkMode and map, so a plugin that reports "ready" receives the
     * dark-mode value from the last broadcast, or true if none has arrived.
     */
    private fun connectDyte(authToken:String) {
        val participantInfo = DyteMeetingInfoV2(authToken, true, true)
        val feature = DyteUIKitInfo(
            this,
            participantInfo,
            DyteUIKitConfig(
                DyteUIKitFlags(
                    DyteUIKitFlag(false),
                    DyteUIKitFlag(false),
                    DyteUIKitFlag(false),
                    DyteUIKitFlag(false)
                )
            )
        )
        meetingRoom = DyteUIKitBuilder.build(feature).meeting
        var darkMode = true

        val map = hashMapOf<String, Any>(
            "eventName" to "config",
            "darkMode" to darkMode,
        )

        meetingRoom?.addBroadcastMessageListener(object : DyteBroadcastMessageListener {
            override fun onBroadcastMessage(type: String, payload: Map<String, Any>) {
                // A payload without "enabled" keeps the previous dark-mode value. The config is
                // then resent only to the active plugin whose id matches the constant.
                if(payload["enabled"] != null) {
                    darkMode = payload["enabled"] as Boolean
                }
                map["eventName"] = "config"
                map["darkMode"] = darkMode

                meetingRoom?.plugins?.active?.forEach { participant ->
                    if (participant.id == "ae79b269-24ca-4f8a-8112-f96084c8c19a") {
                        participant.sendData("config", map);
                    }
                }
            }

        })

        // Room join and leave go through meetingListener, which starts the STOMP and timer work.
        meetingRoom?.addMeetingRoomEventsListener(meetingListener)

        // Messages from other plugins are ignored. Users with the webinar_presenter or
        // group_call_host preset get no config at all.
        meetingRoom?.addPluginEventsListener(object : DytePluginEventsListener {
            override fun onPluginMessage(plugin: DytePlugin, eventName: String, value: Any?) {
                super.onPluginMessage(plugin, eventName, value)
                if (plugin.id != "ae79b269-24ca-4f8a-8112-f96084c8c19a") {
                    return;
                }

                var follow: String? = null;
                if (
                    meetingRoom?.localUser?.presetName == "webinar_presenter" ||
                    meetingRoom?.localUser?.presetName == "group_call_host"
                ) {

                    return
                } else {
                    // Viewers follow the first joined participant with a presenter or host preset.
                    // With none, follow stays null and is sent as the text "null".
                    val presenters = meetingRoom?.participants?.joined
                        ?.filter { p ->
                            p.presetName == "webinar_presenter" || p.presetName == "group_call_host"
                        }

                    follow = presenters?.firstOrNull()?.id
                }

                // Only the "ready" event triggers the viewer config, which takes darkMode from the
                // shared map.
                if (eventName == "ready") {

                    val role = "viewer"
                    val darkMode = map.get("darkMode") as Boolean
                    plugin?.sendData(
                        "config", mapOf<String, Any>(
                            "eventName" to "config",
                            "follow" to follow.toString(),
                            "role" to role,
                            "zenMode" to true,
                            "darkMode" to darkMode,
                            "infiniteCanvas" to false
                        )
                    )

                }
            }
        })
    }


    /**
     * Created enabled and registered in observeViewModel.
     */
    private val backPressCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
           onBackPressedHandler()
        }
    }

    /**
     * Creates a fresh Timer each time, because reportWatchTime cancels the old one and a cancelled
     * java.util.Timer cannot schedule again. The first report comes after 60 s, then every 60 s.
     */
    fun startTimer() {
        if(timerRunning) {
            return
        }
        refreshTimer = Timer()
        startTimeMillis = System.currentTimeMillis()
        timerRunning = true
        createRefreshTask()
        refreshTimer?.schedule(refreshTask, 60000, 60000)
    }



    /**
     * Sends the part-minute since the last tick, cut to whole seconds. Example: stopping 95,400 ms
     * after start means the tick at 60,000 ms already sent 60 and reset the start, so this sends
     * (95,400 − 60,000) / 1000 = 35. It does nothing unless connected and running.
     */
    fun reportWatchTime() {
        if(connected && timerRunning) {
            val wastedTimeMillis = System.currentTimeMillis() - startTimeMillis;
            val wastedTimeSeconds = (wastedTimeMillis / 1000).toInt()
            dyteLiveClassViewModel.updateWatchTime(courseId, itemId, wastedTimeSeconds);
            refreshTimer?.cancel();
            timerRunning = false
        }
    }

    /**
     * In grid or spotlight layout the leave dialog asks first; every other state leaves at once.
     */
    fun onBackPressedHandler() {
        val viewState = viewModel.meetingState.value
        if(viewState == MeetingViewState.GridLayout || viewState == MeetingViewState.SpotlightLayout) {
            showDialogWithWidth()
        } else if( viewState == MeetingViewState.Default){
            finishWithResult()
        }else {
            finishWithResult()
        }
    }

    /**
     * Join completion marks the activity connected, starts the timer and opens STOMP. Leave
     * completion goes through finishWithResult.
     */
    private val meetingListener: DyteMeetingRoomEventsListener = object : DyteMeetingRoomEventsListener {

        override fun onMeetingRoomJoinCompleted() {
            super.onMeetingRoomJoinCompleted()
            connected = true
            startTimer()
            subscribeTopics()
        }

        override fun onMeetingRoomLeaveCompleted () {
            super.onMeetingRoomLeaveCompleted()
            finishWithResult()
        }

    }

    /**
     * The task runs on the Timer's thread. Resetting the interval start is posted to the UI
     * thread, and each tick reports a fixed 60 seconds.
     */
    fun createRefreshTask() {
        refreshTask = object : TimerTask() {
            override fun run() {
                runOnUiThread { startTimeMillis = System.currentTimeMillis() }

                dyteLiveClassViewModel.updateWatchTime(courseId, itemId, 60)
            }
        }
    }


    /**
     * Order matters: the intent extras must be read before connectDyte and the factories use them.
     * DYTE_PARTICIPANT_AUTH_TOKEN and CHAT_TOKEN are required by the !! operators. The loader is
     * shown before viewModel.start() and state observation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_dyte_meeting)
        container = findViewById(IdResources.clContainer)
        meetingRoomProgressBar = findViewById(IdResources.progressbar_meeting_room)
        sessionUtility = SessionUtility.getInstance(this)
        val chatEnabledValue = sessionUtility!!.getConfigValue("graphyChatEnabled")

        if(!chatEnabledValue.equals("true",true)) {
            // disable chat
            chatInitialized = false
        } else {
            chatInitialized = true
        }
        // The screen stays on during class; FLAG_SECURE is added only when screenshots are
        // blocked, which keeps the window out of screenshots and recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applicationLevel = ApplicationLevel.getInstance()
        if (applicationLevel.isScreenshotBlocked()) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        authToken = intent.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN")!!
        itemId = intent.getStringExtra("ITEM_ID").toString()
        courseAssetType = intent.getStringExtra("COURSE_ASSET_TYPE").toString()
        courseId = intent.getStringExtra("COURSE_ID").toString()
        chatEnabled = intent.getBooleanExtra("CHAT_ENABLED",true)
        adminId = intent.getStringExtra("ADMIN_ID")?: ""
        chatToken = intent.getStringExtra("CHAT_TOKEN")
        groupChatMessageLimit = intent.getLongExtra("GROUP_CHAT_MESSAGE_LIMIT", 500L)
        privateChatMessageLimit = intent.getLongExtra("PRIVATE_CHAT_MESSAGE_LIMIT", 100L)
        privateChatEnabled = intent.getBooleanExtra("PRIVATE_CHAT_ENABLED",true)
        userBlockedForChat = intent.getBooleanExtra("USER_BLOCKED_FOR_CHAT",false)
        val viewModelProvider = ViewModelProvider(this)
        dyteLiveClassViewModel = viewModelProvider.get(DyteLiveClassViewModel::class.java)
        connectDyte(authToken)
        viewModel = ViewModelProvider(this).get(DyteMeetingViewModel::class.java)
        val factory = ChatViewModelFactory(
            itemId,
            sessionUtility?.getUserValue("fname") ?: "",
            chatToken!!,
            adminId,
            ApplicationLevel.getInstance().getUserId_2() ?: "",
            userBlockedForChat,
            application
        )

        val factoryPrivateChat = PrivateChatViewModelFactory(
            itemId,
            ApplicationLevel.getInstance().getUserId_2() ?: "",
            sessionUtility?.getUserValue("fname") ?: "",
            chatToken!!,
            adminId
        )
        chatViewModel = ViewModelProvider(this, factory).get(ChatViewModel::class.java)
        privateChatViewModel = ViewModelProvider(this, factoryPrivateChat).get(PrivateChatViewModel::class.java)
        if(chatInitialized) {
            // Settings from the intent are pushed only while the class view model reports chat not
            // yet configured. isChatConfigured must hold a value, or !! throws.
            if (!dyteLiveClassViewModel.isChatConfigured().value!!) {
                privateChatViewModel.setMessageLimit(privateChatMessageLimit)
                chatViewModel.setMessageLimit(groupChatMessageLimit)
                chatViewModel.setChatEnabled(chatEnabled)
                privateChatViewModel.setPrivateChatEnabled(privateChatEnabled)
                chatViewModel.setUserBlocked(userBlockedForChat)
            }
        }
        // The loader fills the container until the first meeting state arrives.
        showLoadingView()
        viewModel.start()
        observeViewModel()
    }

    /**
     * A disposed CompositeDisposable disposes anything added later, so a new one is created after
     * disposing the old.
     */
    private fun disposeSubscriptions() {
        if (compositeDisposable != null) {
            compositeDisposable?.dispose()
        }
        compositeDisposable = CompositeDisposable()
    }


    /**
     * RESULT_OK is set before leaving, and both leaveRoom outcomes finish the activity.
     */
    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        viewModel.meeting
            .leaveRoom(
                { finish() },
                {
                    finish()
                }
            )
    }

    /**
     * Serialises the answer with Gson and sends it to "/app/poll.answer"; completion is only
     * logged. It needs stompClient and compositeDisposable to be non-null, which the poll observer
     * checks.
     */
    private fun sendPollAnswer(pollAnswer: PollAnswer){
        val gson = Gson()
        val json = gson.toJson(pollAnswer).toString()
        compositeDisposable!!.add(stompClient!!.send("/app/poll.answer", json).compose(createSchedulerTransformer()).subscribe(
            { logAnswerSent() },
            StompEchoErrorLogger))
    }

    private fun logAnswerSent() {
        Log.d("TAG", "STOMP echo send successfully")
    }

    /**
     * Watch time is reported before disposing STOMP. After onStop it is usually a no-op, because
     * timerRunning is already false.
     */
    override fun onDestroy() {
        super.onDestroy()
        reportWatchTime()
        compositeDisposable?.dispose()
        stompClient?.disconnect()

    }

    /**
     * Restarts the watch timer when the activity returns to the foreground after a join; onStop
     * stops it, so time in the background is not counted.
     */
    override fun onStart() {
        super.onStart()
        if( connected && !timerRunning) {
            startTimer()
        }

    }

    override fun onStop() {
        super.onStop()
        reportWatchTime()

    }


    /**
     * Immersive mode is applied only outside portrait and only when the window gains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            if (hasFocus) hideSystemUi()
        }
        super.onWindowFocusChanged(hasFocus)

    }


}
