/*
 * One entry of notificationList: id, title, message and date, all strings.
 */
package com.dratemex.model

data class NotificationModel(
    val notification_id: String = "",
    val title: String = "",
    val message: String = "",
    val date: String = ""
)
