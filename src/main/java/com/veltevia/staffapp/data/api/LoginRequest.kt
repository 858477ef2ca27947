/*
 * Login credentials, with staffId serialized under the key staff_id.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("staff_id")
    val staffId: String,
    val password: String
)
