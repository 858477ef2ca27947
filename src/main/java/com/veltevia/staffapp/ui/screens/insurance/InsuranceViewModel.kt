/*
 * Holds the insurance screen's state in one StateFlow and fills it from three service calls:
 * insurances, notifications and profile. Creating the ViewModel starts load, which shows the full
 * loading state and replaces everything. refresh instead keeps the current list when the insurance
 * response fails. The calls run one after another in viewModelScope, and clearFlash lets the
 * screen dismiss a shown alert.
 */
package com.veltevia.staffapp.ui.screens.insurance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.ui.components.FlashAlertState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InsuranceViewModel : ViewModel() {
    private val _state = MutableStateFlow(InsuranceState())
    val state: StateFlow<InsuranceState> = _state.asStateFlow()

    /**
     * Loading starts as soon as the ViewModel is created, so the screen need not call load itself.
     */
    init { load() }

    fun clearFlash() {
        _state.update { it.copy(flashState = null) }
    }

    fun refresh() {
        viewModelScope.launch {
            // Only isRefreshing is set here; isLoading and error keep their values, so the current
            // content stays visible.
            _state.update { it.copy(isRefreshing = true) }
            try {
                val resp          = RetrofitClient.service.getInsurance()
                val notifications = RetrofitClient.service.getNotifications()
                val profile       = RetrofitClient.service.getProfile()
                // A failed response keeps the list already shown and flashes its message.
                _state.update { it.copy(
                    isRefreshing = false,
                    insurances   = if (resp.success) resp.data ?: emptyList() else it.insurances,
                    flashState   = if (resp.success) it.flashState else FlashAlertState(resp.message ?: "Failed to load insurance"),
                    unreadCount  = notifications.data?.unreadCount ?: 0,
                    profilePhoto = profile.data?.personal?.profilePhoto,
                ) }
            } catch (_: Exception) {
                // An exception in any of the three calls drops all of their results, leaving the
                // earlier state except for the refresh flag.
                _state.update { it.copy(isRefreshing = false) }
            }
        }
    }

    fun load() {
        viewModelScope.launch {
            // Clearing error and flashState here stops a message from an earlier attempt surviving
            // a retry.
            _state.update { it.copy(isLoading = true, error = null, flashState = null) }
            try {
                val resp          = RetrofitClient.service.getInsurance()
                val notifications = RetrofitClient.service.getNotifications()
                val profile       = RetrofitClient.service.getProfile()
                _state.update {
                    it.copy(
                        isLoading    = false,
                        insurances   = resp.data ?: emptyList(),
                        error        = if (!resp.success) resp.message else null,
                        flashState   = if (resp.success) null else {
                            FlashAlertState(resp.message ?: "Failed to load insurance")
                        },
                        unreadCount  = notifications.data?.unreadCount ?: 0,
                        profilePhoto = profile.data?.personal?.profilePhoto,
                    )
                }
            } catch (e: Exception) {
                // error stays null after an exception, so only the flash alert reports the
                // failure.
                _state.update {
                    it.copy(
                        isLoading  = false,
                        flashState = FlashAlertState(e.message ?: "Failed to load insurance")
                    )
                }
            }
        }
    }
}
