/*
 * Holds the loan and salary-advance screen's state in one immutable snapshot and fills it from
 * network calls. load and refresh fetch loans and advances for the selected month and year, then
 * notifications and the profile, one after another, and copy the results into the state.
 * changeMonth shifts the period and reloads. requestLoan and requestAdvance submit a request, show
 * a message or a flash alert, and call load on success. Every change goes through update on a
 * single MutableStateFlow, which the screen reads through the read-only state.
 */
package com.veltevia.staffapp.ui.screens.loan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veltevia.staffapp.data.api.AdvanceData
import com.veltevia.staffapp.data.api.AdvanceRequest
import com.veltevia.staffapp.data.api.LoanData
import com.veltevia.staffapp.data.api.LoanRequest
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.ui.components.FlashAlertState
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * month is 1-based, since Calendar.MONTH counts from 0 and so gets the + 1. It defaults with year
 * to the current date when a state is first built, and together they name the period that loans
 * and advances are fetched for.
 */
data class LoanScreenState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val loanData: LoanData? = null,
    val advanceData: AdvanceData? = null,
    val unreadNotificationCount: Int = 0,
    val profilePhoto: String? = null,
    val isRequestingLoan: Boolean = false,
    val isRequestingAdvance: Boolean = false,
    val loanRequestMessage: String? = null,
    val advanceRequestMessage: String? = null,
    val error: String? = null,
    val flashAlert: FlashAlertState? = null,
    val selectedTab: Int = 0,
    val month: Int = Calendar.getInstance().get(Calendar.MONTH) + 1,
    val year: Int = Calendar.getInstance().get(Calendar.YEAR)
)

class LoanViewModel : ViewModel() {

    /**
     * This is the only mutable copy of the state, and every method replaces it through update,
     * which reruns its lambda if another update raced it, so each lambda derives its result only
     * from its argument.
     */
    private val _state = MutableStateFlow(LoanScreenState())
    val state: StateFlow<LoanScreenState> = _state.asStateFlow()

    /**
     * Data is fetched once when the view model is created, so the current month is shown without
     * any call from the screen.
     */
    init { load() }

    /**
     * Makes the same four fetches as load but flags isRefreshing instead of isLoading and leaves
     * error and flashAlert untouched; a failure only clears the flag and shows nothing.
     */
    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(isRefreshing = true) }
            try {
                val s = _state.value
                // The calls run in sequence in this coroutine, so the first exception skips the
                // rest and no partial result is stored.
                val loanResp    = RetrofitClient.service.getLoans(s.month, s.year)
                val advResp     = RetrofitClient.service.getAdvances(s.month, s.year)
                val notifResp   = RetrofitClient.service.getNotifications()
                val profileResp = RetrofitClient.service.getProfile()
                _state.update {
                    it.copy(
                        isRefreshing               = false,
                        loanData                   = loanResp.data,
                        advanceData                = advResp.data,
                        unreadNotificationCount    = notifResp.data?.unreadCount ?: 0,
                        profilePhoto               = profileResp.data?.personal?.profilePhoto
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(isRefreshing = false) }
            }
        }
    }

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null, flashAlert = null) }
            try {
                // This snapshot fixes the month and year for both period queries, even if the
                // month changes while the requests run; an answer for a month left since is dropped.
                val s = _state.value
                val loanResp    = RetrofitClient.service.getLoans(s.month, s.year)
                val advResp     = RetrofitClient.service.getAdvances(s.month, s.year)
                val notifResp   = RetrofitClient.service.getNotifications()
                val profileResp = RetrofitClient.service.getProfile()
                _state.update {
                    // Example: the user moves from month 3 to month 4 while a month 3 load runs;
                    // here it.month is 4 and s.month is 3, so the state is returned unchanged and
                    // the month 4 load fills it.
                    if (it.month != s.month || it.year != s.year) it else it.copy(
                        isLoading               = false,
                        loanData                = loanResp.data,
                        advanceData             = advResp.data,
                        unreadNotificationCount = notifResp.data?.unreadCount ?: 0,
                        profilePhoto            = profileResp.data?.personal?.profilePhoto,
                        error                   = null
                    )
                }
            } catch (e: Exception) {
                // A failure in any of the four calls keeps the earlier data and shows the
                // exception message, or the fallback text, as a flash alert.
                _state.update {
                    it.copy(
                        isLoading  = false,
                        flashAlert = FlashAlertState(e.message ?: "Failed to load data")
                    )
                }
            }
        }
    }

    /**
     * The period wraps at year ends: month 1 with delta -1 gives month 12 of the previous year,
     * and month 12 with delta +1 gives month 1 of the next year.
     */
    fun changeMonth(delta: Int) {
        _state.update {
            var m = it.month + delta
            var y = it.year
            if (m < 1) { m = 12; y-- }
            if (m > 12) { m = 1; y++ }
            it.copy(month = m, year = y)
        }
        // load runs after the update, so its snapshot already holds the new month and year.
        load()
    }

    /**
     * The index is stored as given, with no range check.
     */
    fun setTab(i: Int) { _state.update { it.copy(selectedTab = i) } }

    /**
     * The previous message and alert are cleared first so only this request's outcome is shown,
     * and success is decided by resp.success, not just by the call returning.
     */
    fun requestLoan(amount: Double, purpose: String, tenureMonths: Int) {
        viewModelScope.launch {
            _state.update { it.copy(isRequestingLoan = true, loanRequestMessage = null, flashAlert = null) }
            try {
                val resp = RetrofitClient.service.requestLoan(LoanRequest(amount, purpose, tenureMonths))
                if (resp.success) {
                    // load clears only error and flashAlert, so this message survives the reload
                    // until clearLoanMessage is called.
                    _state.update { it.copy(isRequestingLoan = false, loanRequestMessage = resp.message ?: "Loan request submitted successfully") }
                    load() // refresh both loan and advance data
                } else {
                    _state.update {
                        it.copy(
                            isRequestingLoan = false,
                            flashAlert       = FlashAlertState(resp.message ?: "Failed to submit loan request")
                        )
                    }
                }
            } catch (e: Exception) {
                // A thrown exception and an unsuccessful response both end in a flash alert and
                // both reset isRequestingLoan.
                _state.update {
                    it.copy(
                        isRequestingLoan = false,
                        flashAlert       = FlashAlertState(e.message ?: "Failed to submit loan request")
                    )
                }
            }
        }
    }

    /**
     * Follows the same steps as requestLoan with the advance fields; deductionMonth is passed on
     * as given, with no parsing here.
     */
    fun requestAdvance(amount: Double, deductionMonth: String, reason: String) {
        viewModelScope.launch {
            _state.update { it.copy(isRequestingAdvance = true, advanceRequestMessage = null, flashAlert = null) }
            try {
                val resp = RetrofitClient.service.requestAdvance(AdvanceRequest(amount, deductionMonth, reason))
                if (resp.success) {
                    _state.update { it.copy(isRequestingAdvance = false, advanceRequestMessage = resp.message ?: "Advance request submitted successfully") }
                    // Reloads the selected period's data after a successful request; the success
                    // message survives it as in requestLoan.
                    load()
                } else {
                    _state.update {
                        it.copy(
                            isRequestingAdvance = false,
                            flashAlert          = FlashAlertState(resp.message ?: "Failed to submit advance request")
                        )
                    }
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        isRequestingAdvance = false,
                        flashAlert          = FlashAlertState(e.message ?: "Failed to submit advance request")
                    )
                }
            }
        }
    }

    /**
     * Each clear sets one field to null and leaves the rest of the state as it was.
     */
    fun clearLoanMessage()    { _state.update { it.copy(loanRequestMessage = null) } }
    fun clearAdvanceMessage() { _state.update { it.copy(advanceRequestMessage = null) } }
    fun clearError()          { _state.update { it.copy(error = null) } }
    fun clearFlash()          { _state.update { it.copy(flashAlert = null) } }
}
