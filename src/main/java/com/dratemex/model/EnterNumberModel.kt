/*
 * Number, amount and selection state, all mutable, unlike the reply models here.
 */
package com.dratemex.model

data class EnterNumberModel(
    var number: String,
    var enteredAmount: String,
    var isSelected: Boolean
)
