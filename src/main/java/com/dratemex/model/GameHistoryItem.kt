/*
 * One entry of gameHistoryList's result: winning number, title and date.
 */
package com.dratemex.model

data class GameHistoryItem(
    val game_wining_number: String = "",
    val game_title: String = "",
    val game_date: String = ""
)
