/*
 * One key/value setting; content, popupBanner and link are nullable extras.
 */
package com.dratemex.model

data class SettingItem(
    val setting_key: String = "",
    val setting_value: String = "",
    val content: String? = null,
    val popupBanner: String? = null,
    val link: String? = null
)
