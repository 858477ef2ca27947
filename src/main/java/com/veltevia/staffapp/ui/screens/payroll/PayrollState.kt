package com.veltevia.staffapp.ui.screens.payroll

import com.veltevia.staffapp.data.api.DailyPayrollResponse
import com.veltevia.staffapp.data.api.PayrollData
import com.veltevia.staffapp.data.api.PayrollHistoryItem
import com.veltevia.staffapp.data.api.ProfileData
import com.veltevia.staffapp.data.api.ReimbursementData
import com.veltevia.staffapp.ui.components.FlashAlertState
import java.util.Calendar

/**
 * UI state for the Payroll screen. It opens on the current month and on the half-month period
 * that holds today (1 = days 1-15, 2 = the rest).
 */
data class PayrollState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val loadError: String? = null,
    val month: Int = Calendar.getInstance().get(Calendar.MONTH) + 1,
    val year: Int = Calendar.getInstance().get(Calendar.YEAR),
    val period: Int = if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) <= 15) 1 else 2,
    val selectedTab: Int = 0,
    val data: PayrollData? = null,
    val dailyPayroll: DailyPayrollResponse? = null,
    val history: List<PayrollHistoryItem> = emptyList(),
    val reimbursements: ReimbursementData? = null,
    val unreadCount: Int = 0,
    val profilePhoto: String? = null,
    val profile: ProfileData? = null,
    val settings: Map<String, String> = emptyMap(),
    val flash: FlashAlertState? = null,
    val isSubmitting: Boolean = false,
    val claimMessage: String? = null
)
