/*
 * Keeps one AttendanceState in a StateFlow that the screen observes, and every public method
 * changes it through update with copy. load and refresh read the state's month and year, then
 * fetch attendance, notifications, profile and leaves one after another and merge all four results
 * in one update. changeMonth shifts the month first and then calls load. Both submit methods post
 * a request, set a message or flash, and call load on success.
 */
package com.veltevia.staffapp.ui.screens.attendance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.veltevia.staffapp.data.api.LeaveRequest
import com.veltevia.staffapp.data.api.OtRequest
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.ui.components.FlashAlertState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AttendanceViewModel : ViewModel() {
    private val _state = MutableStateFlow(AttendanceState())
    val state: StateFlow<AttendanceState> = _state.asStateFlow()

    /**
     * The first fetch starts on construction, using whatever month and year AttendanceState()
     * begins with.
     */
    init { load() }

    /**
     * Clearing flash dismisses the alert; load and both submit methods also clear it when they
     * start.
     */
    fun clearFlash()   { _state.update { it.copy(flash = null) } }

    fun refresh() {
        // The month and year are read before the coroutine starts, but unlike load the merge below
        // applies the answer without comparing them to the current state.
        val s = _state.value
        viewModelScope.launch {
            _state.update { it.copy(isRefreshing = true) }
            try {
                // The four calls run in sequence. If any of them throws, none of the results are
                // applied.
                val api       = RetrofitClient.service
                val resp      = api.getAttendance(month = s.month, year = s.year)
                val notifResp = api.getNotifications()
                val profResp  = api.getProfile()
                val leaveResp = api.getLeaves()
                _state.update {
                    it.copy(
                        data               = resp.data,
                        isRefreshing       = false,
                        unreadCount        = notifResp.data?.unreadCount ?: 0,
                        profilePhoto       = profResp.data?.personal?.profilePhoto,
                        leaveHistory       = leaveResp.data?.history ?: emptyList(),
                        leaveSummary       = leaveResp.data?.summary
                    )
                }
            } catch (e: Exception) {
                // A failed refresh sets no flash or error, so the data already shown stays as it
                // was.
                _state.update { it.copy(isRefreshing = false) }
            }
        }
    }

    fun load() {
        // Same snapshot rule as refresh(); changeMonth() relies on it by updating state first. An
        // answer for a month left since is dropped, so it can't replace the newer month's data.
        val s = _state.value
        viewModelScope.launch {
            // error and flash are cleared so an old message doesn't stay beside the new spinner.
            _state.update { it.copy(isLoading = true, error = null, flash = null) }
            try {
                val api       = RetrofitClient.service
                val resp      = api.getAttendance(month = s.month, year = s.year)
                val notifResp = api.getNotifications()
                val profResp  = api.getProfile()
                val leaveResp = api.getLeaves()
                _state.update {
                    // Returning the state unchanged also leaves isLoading true; the newer load
                    // started by changeMonth resets it in either its success or its catch branch.
                    if (it.month != s.month || it.year != s.year) it else it.copy(
                        data               = resp.data,
                        isLoading          = false,
                        error              = null,
                        unreadCount        = notifResp.data?.unreadCount ?: 0,
                        profilePhoto       = profResp.data?.personal?.profilePhoto,
                        leaveHistory       = leaveResp.data?.history ?: emptyList(),
                        leaveSummary       = leaveResp.data?.summary
                    )
                }
            } catch (e: Exception) {
                // The catch makes no month check, so a failure from an older month's load still
                // clears isLoading and shows its flash.
                _state.update { it.copy(isLoading = false, flash = FlashAlertState(e.message ?: "Failed to load attendance")) }
            }
        }
    }

    fun changeMonth(delta: Int) {
        _state.update {
            // Example: month 12 with delta 1 gives 13, which becomes month 1 of the next year;
            // month 1 with delta -1 gives 0, which becomes month 12 of the previous year.
            var m = it.month + delta
            var y = it.year
            if (m > 12) { m = 1; y++ }
            if (m < 1)  { m = 12; y-- }
            it.copy(month = m, year = y)
        }
        load()
    }

    fun requestLeave(
        startDate: String,
        endDate: String,
        type: String,
        remarks: String,
        isHalfDay: Boolean = false,
        halfDayPeriod: String? = null
    ) {
        viewModelScope.launch {
            _state.update { it.copy(isSubmittingLeave = true, flash = null, leaveMessage = null) }
            try {
                // isHalfDay and halfDayPeriod default to false and null, so callers booking whole
                // days can leave them out.
                val resp = RetrofitClient.service.requestLeave(LeaveRequest(startDate, endDate, type, remarks, isHalfDay, halfDayPeriod))
                if (resp.success) {
                    _state.update { it.copy(isSubmittingLeave = false, leaveMessage = resp.message ?: "Leave request submitted successfully") }
                    load() // refresh to show new leave in history
                } else {
                    // A response with success false still ends the submit spinner, and the
                    // server's message, or a fixed text, is shown as a flash.
                    _state.update { it.copy(isSubmittingLeave = false, flash = FlashAlertState(resp.message ?: "Failed to submit leave request")) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(isSubmittingLeave = false, flash = FlashAlertState(e.message ?: "Failed to submit leave request")) }
            }
        }
    }

    /**
     * Only this method and the start of the next requestLeave clear leaveMessage; load leaves it
     * in place.
     */
    fun clearLeaveMessage() { _state.update { it.copy(leaveMessage = null) } }

    fun requestOt(startTime: String, endTime: String) {
        viewModelScope.launch {
            // Works the same way as requestLeave, with its own busy flag and message, so both
            // requests can be in flight at once.
            _state.update { it.copy(isSubmittingOt = true, flash = null, otMessage = null) }
            try {
                val resp = RetrofitClient.service.requestOt(OtRequest(startTime, endTime))
                if (resp.success) {
                    _state.update { it.copy(isSubmittingOt = false, otMessage = resp.message ?: "OT request submitted successfully") }
                    load()
                } else {
                    _state.update { it.copy(isSubmittingOt = false, flash = FlashAlertState(resp.message ?: "Failed to submit OT request")) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(isSubmittingOt = false, flash = FlashAlertState(e.message ?: "Failed to submit OT request")) }
            }
        }
    }

    /**
     * As with leaveMessage, only this method and the next requestOt clear otMessage.
     */
    fun clearOtMessage() { _state.update { it.copy(otMessage = null) } }
}
