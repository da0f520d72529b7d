/*
 * One entry of otherGameResult: game title, winning number and date.
 */
package com.dratemex.model

data class OtherGameResultModel(
    val game_title: String = "",
    val game_wining_number: String = "",
    val game_date: String = ""
)
