/*
 * Reply of popupApi: a list of SettingItem entries under setting.
 */
package com.dratemex.model

data class SettingsResponse(
    val setting: ArrayList<SettingItem> = ArrayList()
)
