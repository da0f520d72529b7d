/*
 * One entry of paymentHistory: created, reason, amount type and amount, all strings.
 */
package com.dratemex.model

data class PaymentHistoryModel(
    val created: String = "",
    val reason: String = "",
    val amount_type: String = "",
    val amount: String = ""
)
