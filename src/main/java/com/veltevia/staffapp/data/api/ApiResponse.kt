/*
 * Generic envelope with a success flag; message and payload are both optional.
 */
package com.veltevia.staffapp.data.api

data class ApiResponse<T>(
    val success: Boolean,
    val message: String? = null,
    val data: T? = null
)
