/*
 * Bundles one profile's personal, work, bank and document sections; the edit_request section is
 * nullable.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class ProfileData(
    val personal: PersonalInfo,
    val work: WorkInfo,
    val bank: BankInfo,
    val documents: List<DocumentInfo>,
    @SerializedName("edit_request") val editRequest: EditRequestInfo?
)
