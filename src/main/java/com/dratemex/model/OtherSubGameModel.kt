package com.dratemex.model

/**
 * stTimeForApp is the server's current time and endTimeForApp the game's close time, both
 * "yyyy-MM-dd HH:mm:ss".
 */
data class OtherSubGameModel(
    val title: String = "",
    val result: String? = null,
    val start_time: String = "",
    val end_time: String = "",
    val stTimeForApp: String = "",
    val endTimeForApp: String = ""
)
