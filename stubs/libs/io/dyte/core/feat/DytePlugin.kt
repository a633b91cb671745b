// Stand-in for the Dyte core SDK's plugin handle (live video): an id, and data sent to it is kept.
package io.dyte.core.feat

class DytePlugin(val id: String) {
    val sent = mutableListOf<Pair<String, Map<String, Any>>>()

    fun sendData(eventName: String, data: Map<String, Any>) {
        sent.add(eventName to data)
    }
}

class DytePlugins {
    val active = mutableListOf<DytePlugin>()
}

class DyteMeetingParticipant(val id: String, val presetName: String)

class DyteParticipants {
    val joined = mutableListOf<DyteMeetingParticipant>()
}
