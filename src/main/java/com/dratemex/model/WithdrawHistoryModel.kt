/*
 * One withdraw request, which WithdrawHistorAdapter binds field by field.
 */
package com.dratemex.model

data class WithdrawHistoryModel(
    val amount: String = "",
    val method: String = "",
    val status: String = "",
    val created: String = ""
)
