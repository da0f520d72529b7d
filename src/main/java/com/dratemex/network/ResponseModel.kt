package com.dratemex.network

/**
 * Envelope of every server reply: {"success": bool, "msg": "...", "params": ...}, filled by Gson.
 */
data class ResponseModel<T>(
    val success: Boolean,
    val msg: String,
    val params: T
)
