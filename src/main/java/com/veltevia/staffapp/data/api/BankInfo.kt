/*
 * Holds bank details from JSON; every field is nullable, so any may be absent.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class BankInfo(
    @SerializedName("account_no") val accountNo: String?,
    @SerializedName("ifsc_code") val ifscCode: String?,
    @SerializedName("bank_name") val bankName: String?
)
