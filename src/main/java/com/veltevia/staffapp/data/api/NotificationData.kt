/*
 * Gson-mapped notification payload pairing the server's unread_count with its notification list.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class NotificationData(
    @SerializedName("unread_count") val unreadCount: Int,
    val notifications: List<NotificationItem>,
)
