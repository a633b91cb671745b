/*
 * Holds one leaderboard row: name, optional icon, rank and test duration.
 */
package com.galridex.reader.fragments

data class LeaderBoardTileData(
        val userName: String,
        val userIcon: String?,
        val rank: Int,
        val durationOfTest: String
)
