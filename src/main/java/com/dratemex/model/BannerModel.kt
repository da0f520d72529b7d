/*
 * One banner from the banners call, with every field kept as a string.
 */
package com.dratemex.model

data class BannerModel(
    val id: String = "",
    val largephoto: String = "",
    val redirectID: String = ""
)
