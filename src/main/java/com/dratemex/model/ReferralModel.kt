/*
 * The three bonus plans share one shape, BonusPlan. It holds a title, a list of detail lines and
 * an optional description, which is its only nullable field.
 */
package com.dratemex.model

/** Reply of ReferralGET. */
data class ReferralModel(
    val referral_setting: ReferralSetting = ReferralSetting()
)

data class ReferralSetting(
    val welcome_bonus_plan: BonusPlan = BonusPlan(),
    val weekly_loss_bonus: BonusPlan = BonusPlan(),
    val referral_bonus: BonusPlan = BonusPlan()
)

data class BonusPlan(
    val title: String = "",
    val details: List<String> = ArrayList(),
    val description: String? = null
)
