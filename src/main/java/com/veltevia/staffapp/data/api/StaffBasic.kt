/*
 * Staff record parsed by Gson. SerializedName maps snake_case JSON keys, and designation,
 * department and photo may be null.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class StaffBasic(
    val id: Int,
    @SerializedName("staff_code") val staffCode: String,
    val name: String,
    val email: String,
    val designation: String?,
    val department: String?,
    @SerializedName("profile_photo") val profilePhoto: String?
)
