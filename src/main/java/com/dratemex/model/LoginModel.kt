/*
 * Reply of login, with the user nested as UserDetails; every field is a string, including status
 * and otp_verified.
 */
package com.dratemex.model

data class LoginModel(
    val user_details: UserDetails = UserDetails()
)

data class UserDetails(
    val id: String = "",
    val name: String = "",
    val mobile: String = "",
    val photo: String = "",
    val status: String = "",
    val otp_verified: String = ""
)
