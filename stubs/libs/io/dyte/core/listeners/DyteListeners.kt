// Stand-ins for the Dyte core SDK's listener interfaces (live video), with the callbacks the app
// overrides.
package io.dyte.core.listeners

import io.dyte.core.feat.DytePlugin

interface DyteBroadcastMessageListener {
    fun onBroadcastMessage(type: String, payload: Map<String, Any>)
}

interface DyteMeetingRoomEventsListener {
    /** The local user has joined the room. */
    fun onMeetingRoomJoinCompleted() {}

    /** The local user has left the room, or the room has ended. */
    fun onMeetingRoomLeaveCompleted() {}
}

interface DytePluginEventsListener {
    fun onPluginMessage(plugin: DytePlugin, eventName: String, data: Any?) {}
}
