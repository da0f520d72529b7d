/*
 * Reply of profile and updateProfile, nesting UserData. wallet_amount is a string, and
 * referall_code is the only nullable field.
 */
package com.dratemex.model

data class ProfileModel(
    val userdata: UserData = UserData()
)

data class UserData(
    val name: String = "",
    val mobile: String = "",
    val date_of_birth: String = "",
    val address: String = "",
    val smallphoto: String = "",
    val status: String = "",
    val wallet_amount: String = "",
    val referall_code: String? = null
)
