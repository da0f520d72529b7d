/*
 * Reply of otpSend: the mobile number and user id as strings.
 */
package com.dratemex.model

data class OTPModel(
    val mobile: String = "",
    val user_id: String = ""
)
