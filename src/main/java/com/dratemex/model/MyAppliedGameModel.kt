/*
 * One bid from myAppliedGame; WinHistoryAdapter turns bid_type into Jodi, Bahar or Andar.
 */
package com.dratemex.model

data class MyAppliedGameModel(
    val game_winner: String = "",
    val bid_type: String = "",
    val game_number: String = "",
    val game_title: String = "",
    val game_amount: String = "",
    val winning_amount: String = "",
    val game_date: String = ""
)
