/*
 * Request body with a single refresh token, serialized under the key refresh_token.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class RefreshRequest(
    @SerializedName("refresh_token")
    val refreshToken: String
)
