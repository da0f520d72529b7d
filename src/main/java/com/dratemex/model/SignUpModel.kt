/*
 * Reply of signUp: the user id and mobile number as strings.
 */
package com.dratemex.model

data class SignUpModel(
    val user_id: String = "",
    val mobile: String = ""
)
