package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galridex.reader.models.LeaderBoardDetail
import com.galridex.reader.models.PollAnswerStats
import com.galridex.reader.models.PollDetail
import com.galridex.reader.network.ApiClient

/**
 * A live class's state shared by the meeting screen and its panels: the current poll, the
 * answer, its result, the leaderboard, the layout mode; and the watch-time reports.
 * Watch time goes to POST liveclass/watchtime (courseId, itemId, seconds).
 */
class DyteLiveClassViewModel : ViewModel() {
    private val poll = MutableLiveData<PollDetail?>(null)
    private val submitted = MutableLiveData(false)
    private val selected = mutableListOf<String>()
    private val answerStats = MutableLiveData<PollAnswerStats?>(null)
    private val pollResultShown = MutableLiveData(false)
    private val pollEndEpoch = MutableLiveData(0L)
    private val leaderBoard = MutableLiveData<LeaderBoardDetail?>(null)
    private val stageLayout = MutableLiveData(false)
    private val chatConfigured = MutableLiveData(false)

    fun currentPoll(): LiveData<PollDetail?> = poll
    fun pollSubmitted(): LiveData<Boolean> = submitted
    fun selectedOptions(): List<String> = selected.toList()
    fun pollAnswerStats(): LiveData<PollAnswerStats?> = answerStats
    fun pollResultVisible(): LiveData<Boolean> = pollResultShown
    fun pollEndEpoch(): LiveData<Long> = pollEndEpoch
    fun leaderBoard(): LiveData<LeaderBoardDetail?> = leaderBoard
    fun isStageLayout(): LiveData<Boolean> = stageLayout
    fun isChatConfigured(): LiveData<Boolean> = chatConfigured

    fun setPoll(detail: PollDetail) {
        poll.value = detail
        pollEndEpoch.value = detail.endEpoch
    }

    /** Forgets the poll, its answer and its result. */
    fun clearPoll() {
        poll.value = null
        selected.clear()
        submitted.value = false
        answerStats.value = null
        pollResultShown.value = false
    }

    /** Answers the current poll with these options (once). */
    fun submitPoll(options: List<String>) {
        if (poll.value == null || submitted.value == true) return
        selected.clear()
        selected.addAll(options)
        submitted.value = true
    }

    fun setPollEndEpoch(epoch: Long) {
        pollEndEpoch.value = epoch
    }

    fun setPollAnswerStats(stats: PollAnswerStats) {
        answerStats.value = stats
    }

    fun showPollResult() {
        pollResultShown.value = true
    }

    fun dismissPollResult() {
        pollResultShown.value = false
    }

    fun setLeaderBoard(detail: LeaderBoardDetail) {
        leaderBoard.value = detail
    }

    fun setLayoutMode(stage: Boolean) {
        stageLayout.value = stage
    }

    fun setChatConfigured(configured: Boolean) {
        chatConfigured.value = configured
    }

    /** Reports seconds watched of the live class, off the main thread. */
    fun updateWatchTime(courseId: String, itemId: String, seconds: Int) {
        if (seconds <= 0) return
        Thread {
            try {
                ApiClient.doPostRequest("liveclass/watchtime", hashMapOf(
                    "courseId" to courseId, "itemId" to itemId, "seconds" to seconds.toString()))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}
