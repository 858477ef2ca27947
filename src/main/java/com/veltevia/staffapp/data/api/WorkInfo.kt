/*
 * Staff work details parsed by Gson, with snake_case keys mapped through SerializedName. Only
 * staffCode and status are non-null, and dateOfJoining stays an unparsed string.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class WorkInfo(
    @SerializedName("staff_code") val staffCode: String,
    val designation: String?,
    val department: String?,
    @SerializedName("work_location") val workLocation: String?,
    @SerializedName("reporting_manager") val reportingManager: String?,
    @SerializedName("date_of_joining") val dateOfJoining: String?,
    val status: String
)
