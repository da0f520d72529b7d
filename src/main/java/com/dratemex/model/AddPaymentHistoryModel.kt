/*
 * One entry of paymentAddHistory: created, amount, status and a screenshot field.
 */
package com.dratemex.model

data class AddPaymentHistoryModel(
    val created: String = "",
    val amount: String = "",
    val status: String = "",
    val smallscreenshot: String = ""
)
