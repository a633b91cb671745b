// Stand-in for the Dyte core SDK's DyteMeetingInfoV2 (live video; not served by any registry this
// project reaches): the participant's auth token and whether audio and video start on.
package io.dyte.core.models

class DyteMeetingInfoV2(val authToken: String, val enableAudio: Boolean, val enableVideo: Boolean)
