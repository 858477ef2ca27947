package com.veltevia.staffapp.ui.screens.attendance

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veltevia.staffapp.ui.components.FlashAlert
import com.veltevia.staffapp.ui.components.showDatePicker
import com.veltevia.staffapp.ui.theme.onPrimary
import com.veltevia.staffapp.ui.theme.primary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private val leaveReasons = listOf(
    "sick" to "Sick Leave", "casual" to "Casual Leave", "personal" to "Personal Work",
    "family" to "Family Function", "emergency" to "Emergency", "other" to "Other"
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttendanceScreen(
    onNavigate: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: AttendanceViewModel = viewModel()
) {
    val context = LocalContext.current
    val state = viewModel.state.collectAsState()
    val selectedTab = remember { mutableIntStateOf(0) }
    val tabs = listOf("Attendance", "Leaves", "OT")

    // The leave form's state lives here, so it survives the sheet closing.
    val showLeaveForm = remember { mutableStateOf(false) }
    val startDate = remember { mutableStateOf("") }
    val endDate = remember { mutableStateOf("") }
    val reasonType = remember { mutableStateOf(leaveReasons.first().first) }
    val remarks = remember { mutableStateOf("") }
    val isHalfDay = remember { mutableStateOf(false) }
    val halfDayPeriod = remember { mutableStateOf("") }
    val reasonExpanded = remember { mutableStateOf(false) }
    val periodExpanded = remember { mutableStateOf(false) }

    // Cut-offs apply only to a leave starting today: none after 6 PM, no full day after 1 PM,
    // and after 1 PM only the afternoon half is left to take.
    val now = Calendar.getInstance()
    val hour = now.get(Calendar.HOUR_OF_DAY)
    val forToday = startDate.value == SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.time)
    val isLeaveRequestAllowedByTime = !(forToday && hour >= 18)
    val isFullDayAllowedForToday = !(forToday && hour >= 13)
    val availableHalfDayPeriods = listOf("first_half" to "First Half (Morning)", "second_half" to "Second Half (Afternoon)")
        .filter { !(forToday && hour >= 13 && it.first == "first_half") }
    LaunchedEffect(availableHalfDayPeriods) {
        if (availableHalfDayPeriods.none { it.first == halfDayPeriod.value }) halfDayPeriod.value = availableHalfDayPeriods.first().first
    }
    // A leave not rejected whose dates meet the chosen range (yyyy-MM-dd compares as text).
    val lastDate = if (isHalfDay.value) startDate.value else endDate.value
    val existingLeaveForSelectedDates = if (startDate.value.isBlank() || lastDate.isBlank()) null
    else state.value.leaveHistory.firstOrNull {
        !it.status.equals("rejected", true) && it.startDate <= lastDate && it.endDate >= startDate.value
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Attendance", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    IconButton(onClick = { onNavigate("notifications") }) {
                        BadgedBox(badge = {
                            if (state.value.unreadCount > 0) Badge { Text(state.value.unreadCount.toString()) }
                        }) { Icon(Icons.Default.Notifications, "Notifications") }
                    }
                }
            )
        },
        floatingActionButton = {
            if (selectedTab.intValue == 1) {
                ExtendedFloatingActionButton(onClick = { showLeaveForm.value = true }, containerColor = primary, contentColor = onPrimary) {
                    Icon(Icons.Default.Add, null)
                    Text("Request Leave")
                }
            }
        }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.value.isRefreshing,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            AttendanceRefreshContent(selectedTab, tabs, state, viewModel).invoke(this)
            FlashAlert(state.value.flash, { viewModel.clearFlash() }, Modifier.align(Alignment.TopCenter))
        }
    }

    if (showLeaveForm.value) {
        ModalBottomSheet(
            onDismissRequest = { showLeaveForm.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            AttendanceScreenSheetContent(
                uiState = state.value,
                viewModel = viewModel,
                startDate = startDate,
                endDate = endDate,
                reasonType = reasonType,
                remarks = remarks,
                isHalfDay = isHalfDay,
                halfDayPeriod = halfDayPeriod,
                availableHalfDayPeriods = availableHalfDayPeriods,
                existingLeaveForSelectedDates = existingLeaveForSelectedDates,
                reasonExpanded = reasonExpanded,
                periodExpanded = periodExpanded,
                leaveReasons = leaveReasons,
                isLeaveRequestAllowedByTime = isLeaveRequestAllowedByTime,
                isFullDayAllowedForToday = isFullDayAllowedForToday,
                openStartDatePicker = {
                    showDatePicker(context, startDate.value.ifBlank { null }) {
                        startDate.value = it
                        if (isHalfDay.value || endDate.value < it) endDate.value = it
                    }
                },
                openEndDatePicker = {
                    showDatePicker(context, endDate.value.ifBlank { startDate.value.ifBlank { null } }) { endDate.value = it }
                },
                showLeaveForm = showLeaveForm
            )
        }
    }
}
