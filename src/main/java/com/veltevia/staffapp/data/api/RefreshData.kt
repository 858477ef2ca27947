/*
 * Carries a token and a refresh token, with Gson mapping refresh_token to refreshToken.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class RefreshData(
    val token: String,
    @SerializedName("refresh_token")
    val refreshToken: String
)
