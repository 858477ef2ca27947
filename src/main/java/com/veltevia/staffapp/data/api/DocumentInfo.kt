/*
 * Describes one document record read from JSON by Gson: its type, optional number, file path and
 * upload time, a file flag and a status.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class DocumentInfo(
    @SerializedName("doc_type") val docType: String,
    @SerializedName("doc_number") val docNumber: String? = null,
    @SerializedName("file_path") val filePath: String? = null,
    @SerializedName("uploaded_at") val uploadedAt: String? = null,
    @SerializedName("has_file") val hasFile: Boolean = false,
    val status: String,
)
