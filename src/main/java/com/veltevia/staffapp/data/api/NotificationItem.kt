/*
 * Gson-mapped single notification whose snake_case JSON keys map to camelCase fields; message may
 * be null.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class NotificationItem(
    val id: Int,
    val title: String,
    val message: String?,
    val type: String,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    @SerializedName("is_read") val isRead: Boolean,
    @SerializedName("time_ago")   val timeAgo: String,
    @SerializedName("created_at") val createdAt: String,
)
