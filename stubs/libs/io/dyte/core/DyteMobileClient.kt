// Stand-in for the Dyte core SDK's meeting client (live video; no video or network). Joining with
// a non-blank participant token succeeds and tells the room listeners; leaving answers success.
package io.dyte.core

import io.dyte.core.feat.DyteMeetingParticipant
import io.dyte.core.feat.DyteParticipants
import io.dyte.core.feat.DytePlugins
import io.dyte.core.listeners.DyteBroadcastMessageListener
import io.dyte.core.listeners.DyteMeetingRoomEventsListener
import io.dyte.core.listeners.DytePluginEventsListener
import io.dyte.core.models.DyteMeetingInfoV2

class DyteMobileClient(val meetingInfo: DyteMeetingInfoV2) {
    val roomListeners = mutableListOf<DyteMeetingRoomEventsListener>()
    val broadcastListeners = mutableListOf<DyteBroadcastMessageListener>()
    val pluginListeners = mutableListOf<DytePluginEventsListener>()
    val plugins = DytePlugins()
    val participants = DyteParticipants()
    val localUser = DyteMeetingParticipant("self", "webinar_viewer")
    var joined = false
        private set

    fun addBroadcastMessageListener(listener: DyteBroadcastMessageListener) {
        broadcastListeners.add(listener)
    }

    fun addMeetingRoomEventsListener(listener: DyteMeetingRoomEventsListener) {
        roomListeners.add(listener)
    }

    fun addPluginEventsListener(listener: DytePluginEventsListener) {
        pluginListeners.add(listener)
    }

    /** Joins the room; fails for a blank token. */
    fun joinRoom(onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        if (meetingInfo.authToken.isBlank()) {
            onFailure(IllegalArgumentException("Invalid participant token"))
            return
        }
        joined = true
        roomListeners.toList().forEach { it.onMeetingRoomJoinCompleted() }
        onSuccess()
    }

    /** Leaves the room: the room listeners hear of it once, then onSuccess runs. */
    fun leaveRoom(onSuccess: () -> Unit, onFailure: () -> Unit) {
        if (joined) {
            joined = false
            roomListeners.toList().forEach { it.onMeetingRoomLeaveCompleted() }
        }
        onSuccess()
    }
}
