/*
 * Renders notifications and attendance reminder settings in two tabs backed by
 * NotificationViewModel, whose single state flow supplies the selected tab, the loaded
 * notification data, the refresh and error flags, and the two reminder switches and times. The
 * screen starts a load when it enters composition. It routes tab taps, pull-to-refresh and alert
 * dismissal back to the view model, and shows either the list or the reminder cards under one
 * PullToRefreshBox. Reminder edits from the switch row or a time picker go through updateReminder
 * with the Context, and both cards lock while isUpdatingReminder is true.
 */
package com.veltevia.staffapp.ui.screens.notifications

import android.app.Application
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veltevia.staffapp.data.api.NotificationItem
import com.veltevia.staffapp.ui.components.DVRCard
import com.veltevia.staffapp.ui.components.FlashAlert
import com.veltevia.staffapp.ui.components.SectionHeader
import com.veltevia.staffapp.ui.theme.primary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationScreen(
    onBack: () -> Unit,
    // A factory of its own for this Application: AndroidViewModelFactory.getInstance would keep the first one.
    viewModel: NotificationViewModel = viewModel(
        factory = ViewModelProvider.AndroidViewModelFactory(LocalContext.current.applicationContext as Application)
    )
) {
    // One StateFlow collected as Compose state, so each change recomposes the tabs, the current
    // list and the alert.
    val state by viewModel.state.collectAsState()
    // The composition's context, not the application context, is passed on so TimePickerDialog can
    // attach to the activity window.
    val context = LocalContext.current

    // Keyed on Unit, the load runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Notifications", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            Column(Modifier.fillMaxSize()) {
                TabRow(selectedTabIndex = state.selectedTab, contentColor = primary) {
                    // The list position is the tab index: 0 shows notifications and 1 reminders,
                    // matching the check on selectedTab below.
                    listOf("Notifications", "Reminders").forEachIndexed { index, title ->
                        Tab(selected = state.selectedTab == index, onClick = { viewModel.selectTab(index) }, text = { Text(title) })
                    }
                }
                PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = { viewModel.refresh() }, modifier = Modifier.fillMaxSize()) {
                    // Any selectedTab other than 0 shows the reminder settings; both tabs share
                    // one pull-to-refresh gesture that calls refresh.
                    if (state.selectedTab == 0) NotificationList(state) else ReminderSettings(state, viewModel, context)
                }
            }
            // Overlays the top of the tab row; dismissing it clears errorAlert through the view
            // model.
            FlashAlert(flashState = state.errorAlert, onDismiss = { viewModel.clearFlash() }, modifier = Modifier.align(Alignment.TopCenter))
        }
    }
}

/**
 * Until data arrives this shows a spinner while isLoading and a plain message otherwise; once data
 * exists, the header and rows are shown even for an empty list.
 */
@Composable
private fun NotificationList(state: NotificationUiState) {
    val data = state.data
    if (data == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (state.isLoading) CircularProgressIndicator(color = primary) else Text("No notifications")
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { SectionHeader(title = "${data.unreadCount} unread", modifier = Modifier.padding(top = 12.dp)) }
        // An empty list still gets the unread header, followed by a single placeholder line.
        if (data.notifications.isEmpty()) item { Text("No notifications", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Rows are keyed by id, which must be unique in the list because LazyColumn rejects
        // repeated keys.
        items(data.notifications, key = { it.id }) { NotificationRow(it) }
    }
}

@Composable
private fun NotificationRow(item: NotificationItem) {
    DVRCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            // A dot marks the unread ones.
            Box(Modifier.padding(top = 6.dp).size(8.dp).background(if (item.isRead) MaterialTheme.colorScheme.outlineVariant else primary, CircleShape))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Unread titles are bold and read ones normal, matching the dot's colour.
                Text(item.title, fontWeight = if (item.isRead) FontWeight.Normal else FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // message is optional, and its line is left out when null.
                item.message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                Text(item.timeAgo, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Both cards get editable = !isUpdatingReminder, so while one reminder change is being saved
 * neither switch nor time can be changed.
 */
@Composable
private fun ReminderSettings(state: NotificationUiState, viewModel: NotificationViewModel, context: Context) {
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SectionHeader(title = "Attendance Reminders") }
        item { ReminderCard("Punch In Reminder", state.punchInEnabled, state.punchInTime, !state.isUpdatingReminder, viewModel, context, isPunchIn = true) }
        item { ReminderCard("Punch Out Reminder", state.punchOutEnabled, state.punchOutTime, !state.isUpdatingReminder, viewModel, context, isPunchIn = false) }
    }
}

@Composable
private fun ReminderCard(
    label: String, enabled: Boolean, time: String, editable: Boolean,
    viewModel: NotificationViewModel, context: Context, isPunchIn: Boolean
) {
    DVRCard(Modifier.fillMaxWidth()) {
        // The whole row toggles, so the label and the switch act as one control.
        Row(
            Modifier.fillMaxWidth()
                .toggleable(value = enabled, enabled = editable, role = Role.Switch) { viewModel.updateReminder(context, isPunchIn, enabled = it) }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, Modifier.weight(1f), fontWeight = FontWeight.Medium)
            // onCheckedChange is null so the switch takes no clicks of its own. The row's
            // toggleable passes the flipped value, e.g. an off reminder sends enabled = true.
            Switch(checked = enabled, onCheckedChange = null, enabled = editable)
        }
        // Tapping the time row opens a picker set to the current time; it locks together with the
        // switch row while an update runs.
        Row(
            Modifier.fillMaxWidth().clickable(enabled = editable) {
                // Trace: "09:30" gives 9 and 30. A part that is not a number, such as "xx",
                // becomes 0, and a longer "09:30:00" still yields only the first two parts.
                val (h, m) = time.split(":").map { it.toIntOrNull() ?: 0 }
                // is24HourView is false, so the picker shows 12-hour time. The callback still gets
                // 0–23 hours and formats them as "HH:mm", e.g. 6:05 PM becomes "18:05".
                TimePickerDialog(context, { _, hour, minute ->
                    viewModel.updateReminder(context, isPunchIn, time = "%02d:%02d".format(hour, minute))
                }, h, m, false).show()
            }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Decorative icon with no content description; the row's "Time" label is read instead.
            Icon(Icons.Default.AccessTime, contentDescription = null, tint = primary)
            Spacer(Modifier.width(12.dp))
            Text("Time", Modifier.weight(1f))
            Text(time, color = primary, fontWeight = FontWeight.Bold)
        }
    }
}
