/*
 * Carries the personal and bank fields a user asks to change, sent as JSON with snake_case keys.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable; under Gson's default settings null fields are left out of the JSON, so
 * only the fields set are sent.
 */
data class ProfileUpdateRequest(
    val name: String?,
    val email: String?,
    val phone: String?,
    @SerializedName("native_place") val nativePlace: String?,
    val education: String?,
    @SerializedName("blood_group") val bloodGroup: String?,
    @SerializedName("pan_number") val panNumber: String?,
    @SerializedName("uan_number") val uanNumber: String?,
    @SerializedName("esi_number") val esiNumber: String?,
    @SerializedName("bank_account_no") val bankAccountNo: String?,
    @SerializedName("bank_ifsc") val bankIfsc: String?,
    @SerializedName("bank_name") val bankName: String?,
)
