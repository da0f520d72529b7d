package com.dratemex.model

/** Reply of getextradetails: the share, chart and update URLs. */
data class ExtraDetailsModel(
    val app_share: SettingItem = SettingItem(),
    val app_chart: SettingItem = SettingItem(),
    val app_update: SettingItem = SettingItem()
)
