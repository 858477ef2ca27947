/*
 * Holds an employee's personal details as parsed by Gson; @SerializedName maps snake_case JSON
 * keys such as native_place onto the camelCase Kotlin properties.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class PersonalInfo(
    val name: String,
    val phone: String?,
    val email: String,
    @SerializedName("native_place") val nativePlace: String?,
    val education: String?,
    @SerializedName("blood_group") val bloodGroup: String?,
    @SerializedName("pan_number") val panNumber: String?,
    @SerializedName("uan_number") val uanNumber: String?,
    @SerializedName("esi_number") val esiNumber: String?,
    @SerializedName("profile_photo") val profilePhoto: String?
)
