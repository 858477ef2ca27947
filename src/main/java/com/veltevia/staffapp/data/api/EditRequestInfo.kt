/*
 * Holds one edit request read from JSON by Gson: requested values as string pairs, a status, an
 * optional review note and timestamps.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class EditRequestInfo(
    val id: Int,
    @SerializedName("requested_data") val requestedData: Map<String, String>,
    val status: String,
    @SerializedName("review_note") val reviewNote: String?,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
)
