/*
 * Login result holding token, refreshToken read from refresh_token, and staff.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class LoginData(
    val token: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    val staff: StaffBasic
)
