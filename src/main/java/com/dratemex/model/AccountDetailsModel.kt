/*
 * Saved bank account from getpaymentinfo. Only account_no is nullable, and AccountDetailsActivity
 * treats null or empty as no saved account.
 */
package com.dratemex.model

data class AccountDetailsModel(
    val id: String = "",
    val account_no: String? = null,
    val account_holder_name: String = "",
    val bank_name: String = "",
    val ifc_code: String = "",
    val branch_name: String = ""
)
