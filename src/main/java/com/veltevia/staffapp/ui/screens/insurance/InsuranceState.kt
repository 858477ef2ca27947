/*
 * Immutable snapshot of the insurance screen that the ViewModel replaces through copy; it starts
 * loading, with an empty list and no alert.
 */
package com.veltevia.staffapp.ui.screens.insurance

import com.veltevia.staffapp.data.api.InsuranceItem
import com.veltevia.staffapp.ui.components.FlashAlertState

data class InsuranceState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val insurances: List<InsuranceItem> = emptyList(),
    val error: String? = null,
    val flashState: FlashAlertState? = null,
    val unreadCount: Int = 0,
    val profilePhoto: String? = null,
)
