package com.dratemex.model

/** Replies carrying one setting: marquee text, payment setting, withdraw method. */
data class Params(
    val setting: SettingItem = SettingItem()
)
