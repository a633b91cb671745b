package com.galridex.reader.models

// The live-class socket's messages, read with Gson.

/** A block/unblock or any message naming a user. */
class BlockChatModel(val event: String? = null, val userId: String? = null)

/** A chat enabled/disabled message. */
class WebinarChatModel(val event: String? = null, val liveClassId: String? = null)

class LeaderBoardEntry(val userId: String? = null, val name: String? = null, val score: Double = 0.0)

class LeaderBoardDetail(val event: String? = null, val leaderBoard: List<LeaderBoardEntry> = emptyList())

class PollOption(val id: String? = null, val text: String? = null)

class PollDetail(
    val id: String = "",
    val question: String? = null,
    val options: List<PollOption> = emptyList(),
    val multiSelect: Boolean = false,
    val endEpoch: Long = 0
)

/** Answer counts by option id. */
class PollAnswerStats(val pollId: String? = null, val stats: Map<String, Int> = emptyMap(), val totalAnswers: Int = 0)

class PollAddTime(val pollId: String? = null, val endEpoch: Long = 0)

/** What the app sends to /app/poll.answer. */
class PollAnswer(val pollId: String, val submittedAtEpoch: Long, val selected: List<String>)

class PollAnswerData(val event: String? = null, val pollId: String? = null, val stats: Map<String, Int>? = null, val totalAnswers: Int = 0)

/** An EVENT_STATUS message: a code and the event it answers. */
class PollAnswerResponse(val code: Int = 0, val data: PollAnswerData? = null)

fun PollAnswerData.toPollAnswerStats(): PollAnswerStats = PollAnswerStats(pollId, stats ?: emptyMap(), totalAnswers)
