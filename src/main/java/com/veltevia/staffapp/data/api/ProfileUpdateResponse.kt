/*
 * Holds a profile update's reply: request_id, status, and requested values keyed by field.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class ProfileUpdateResponse(
    @SerializedName("request_id") val requestId: Int,
    val status: String,
    @SerializedName("requested_data") val requestedData: Map<String, String>
)
