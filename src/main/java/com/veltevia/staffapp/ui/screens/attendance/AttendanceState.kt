package com.veltevia.staffapp.ui.screens.attendance

import com.veltevia.staffapp.data.api.AttendanceData
import com.veltevia.staffapp.data.api.LeaveItem
import com.veltevia.staffapp.data.api.LeaveSummary
import com.veltevia.staffapp.ui.components.FlashAlertState
import java.util.Calendar

/**
 * UI state for the Attendance screen.
 */
data class AttendanceState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val data: AttendanceData? = null,
    val unreadCount: Int = 0,
    val profilePhoto: String? = null,
    val error: String? = null,
    val flash: FlashAlertState? = null,
    val isSubmittingLeave: Boolean = false,
    val leaveMessage: String? = null,
    val month: Int = Calendar.getInstance().get(Calendar.MONTH) + 1,
    val year: Int = Calendar.getInstance().get(Calendar.YEAR),
    val leaveHistory: List<LeaveItem> = emptyList(),
    val leaveSummary: LeaveSummary? = null,
    val isLoadingLeaves: Boolean = false,
    val isSubmittingOt: Boolean = false,
    val otMessage: String? = null
)
