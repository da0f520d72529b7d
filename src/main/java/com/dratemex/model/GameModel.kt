package com.dratemex.model

/**
 * One game from gameList, with its start and end times kept as strings.
 */
data class GameModel(
    val id: String = "",
    val title: String = "",
    val start_time: String = "",
    val end_time: String = "",
    val live_status: String = "",
    val game_type: String = ""
)
