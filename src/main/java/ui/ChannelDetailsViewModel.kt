/*
 * Turns the report sheet's events into server calls and publishes each outcome as a new view
 * state. onEvent picks the request, and request sets Loading at once, runs the call and the parse
 * on the IO dispatcher, then sets the result back on the main thread through viewModelScope.
 * toState maps the raw response to Loaded or Error. The only shared state is the LiveData from
 * BaseViewModel, which is replaced whole each time.
 */
package ui

import androidx.lifecycle.viewModelScope
import com.galridex.reader.network.ApiClient
import com.galridex.reader.network.ServiceResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.ErrorBody
import model.ErrorResponse
import model.ReportData
import model.ReportReason
import model.ReportRequest
import org.json.JSONObject

sealed class ChannelDetailsEvent {
    /** Loads the reasons a report can give. */
    object Init : ChannelDetailsEvent()

    data class ReportMessage(
        val userId: String?,
        val channelId: String?,
        val messageId: String?,
        val reportRequest: ReportRequest
    ) : ChannelDetailsEvent()

    data class ReportUser(
        val userId: String?,
        val channelId: String?,
        val reportRequest: ReportRequest
    ) : ChannelDetailsEvent()
}

sealed class ReportState {
    object Loading : ReportState()
    data class Loaded(val data: ReportData?) : ReportState()
    data class Error(val error: ErrorResponse?) : ReportState()
}

data class ChannelDetailsViewState(val reportState: ReportState? = null)

/**
 * A channel's details as the report sheet uses them: the report reasons (GET
 * community/report/reasons) and the reports of a message (POST
 * community/channels/{channelId}/messages/{messageId}/report) or a member (POST
 * community/channels/{channelId}/members/report), each with the picked reason ids.
 */
class ChannelDetailsViewModel : BaseViewModel<ChannelDetailsViewState, ChannelDetailsEvent>() {

    override fun onEvent(event: ChannelDetailsEvent) {
        when (event) {
            is ChannelDetailsEvent.Init -> request { ApiClient.doGetRequest("community/report/reasons", HashMap()) }
            is ChannelDetailsEvent.ReportMessage -> request {
                ApiClient.doPostRequest(
                    "community/channels/${event.channelId}/messages/${event.messageId}/report",
                    form(event.userId, event.reportRequest)
                )
            }
            is ChannelDetailsEvent.ReportUser -> request {
                ApiClient.doPostRequest("community/channels/${event.channelId}/members/report", form(event.userId, event.reportRequest))
            }
        }
    }

    /**
     * Builds the form body: a null userId is sent as an empty reporterId, the reasons become one
     * comma list (ids a and b give a,b, and null gives an empty value), and userName is left out
     * when it is null.
     */
    private fun form(userId: String?, request: ReportRequest): MutableMap<String, String> {
        val form = HashMap<String, String>()
        form["reporterId"] = userId ?: ""
        form["reasons"] = request.reasons.orEmpty().joinToString(",")
        request.userName?.let { form["userName"] = it }
        return form
    }

    /**
     * Calls already in flight are not cancelled, so when two events come in a row both results
     * post, and whichever finishes last sets the state.
     */
    private fun request(call: () -> ServiceResponse?) {
        state.value = ChannelDetailsViewState(ReportState.Loading)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    toState(call())
                } catch (e: Exception) {
                    // Catches network failures and also parse errors thrown inside toState, such
                    // as a reason with a missing id or title.
                    ReportState.Error(ErrorResponse(ErrorBody(e.message)))
                }
            }
            state.value = ChannelDetailsViewState(result)
        }
    }

    private fun toState(response: ServiceResponse?): ReportState {
        // Only status 200 counts as success, so a 201 or 204 reply also ends up as Error carrying
        // the raw body.
        if (response == null || response.statusCode != 200) {
            return ReportState.Error(ErrorResponse(ErrorBody(response?.response)))
        }
        val json = JSONObject(response.response)
        val reasons = json.optJSONArray("reasons")?.let { array ->
            (0 until array.length()).map { i ->
                val reason = array.getJSONObject(i)
                // getString turns a numeric id such as 3 into the string 3, but it throws if the
                // key is missing, and request then turns that into Error.
                ReportReason(reason.getString("id"), reason.getString("title"))
            }
        }
        val status = if (json.has("status")) json.getBoolean("status") else null
        return ReportState.Loaded(ReportData(reasons, status))
    }
}
