/*
 * Reply of gameHistoryList, which wraps its GameHistoryItem entries in result.
 */
package com.dratemex.model

data class GameHistoryModel(
    val result: ArrayList<GameHistoryItem> = ArrayList()
)
