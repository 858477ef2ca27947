/*
 * Compact staff record parsed by Gson. The staff_code and profile_photo JSON keys map through
 * SerializedName.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class StaffSummary(
    val name: String,
    @SerializedName("staff_code") val staffCode: String,
    val designation: String?,
    @SerializedName("profile_photo") val profilePhoto: String?
)
