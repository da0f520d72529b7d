/*
 * One chat message from chatApi; media_url is the only nullable field.
 */
package com.dratemex.model

data class ChatMessage(
    val id: String = "",
    val sender_id: String = "",
    val sender_name: String = "",
    val message: String = "",
    val created: String = "",
    val media_url: String? = null
)
