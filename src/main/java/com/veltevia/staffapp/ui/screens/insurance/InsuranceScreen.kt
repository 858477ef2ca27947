/*
 * Shows the view model's insurance state as a pull-to-refresh list of policy cards, under a top
 * bar with a back button and a notification badge, with a flash alert drawn over the list.
 * InsuranceScreen reads the state flow, chooses among spinner, error, empty message and cards, and
 * forwards refresh, dismiss and navigation events to the view model or its callbacks. PolicyCard
 * lays out one InsuranceItem, and PolicyRow draws each label and value pair inside it.
 */
package com.veltevia.staffapp.ui.screens.insurance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veltevia.staffapp.data.api.InsuranceItem
import com.veltevia.staffapp.ui.components.DVRCard
import com.veltevia.staffapp.ui.components.FlashAlert
import com.veltevia.staffapp.ui.components.StatusChip
import com.veltevia.staffapp.ui.components.formatINR
import com.veltevia.staffapp.ui.theme.primary

/** The staff member's insurance policies, one card each; pull down to refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InsuranceScreen(onNavigate: (String) -> Unit, onBack: () -> Unit, viewModel: InsuranceViewModel = viewModel()) {
    // collectAsState recomposes the screen on each new state the view model emits, and the by
    // delegate reads its current value.
    val state by viewModel.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Insurance", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") } },
                actions = {
                    IconButton(onClick = { onNavigate("notifications") }) {
                        // The badge appears only when unreadCount is above zero, so 3 shows "3"
                        // and 0 shows a bare bell.
                        BadgedBox(badge = { if (state.unreadCount > 0) Badge { Text("${state.unreadCount}") } }) {
                            Icon(Icons.Default.Notifications, contentDescription = "Notifications")
                        }
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The refresh indicator follows isRefreshing alone, apart from isLoading, which only
            // chooses the first-load spinner below.
            PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = { viewModel.refresh() }, modifier = Modifier.fillMaxSize()) {
                // The spinner replaces the list only when loading with nothing to show, so a
                // reload with 2 policies already held keeps those 2 cards on screen.
                if (state.isLoading && state.insurances.isEmpty()) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = primary)
                } else {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // An error is the list's first item and sits above any cards, so an error
                        // and older policies can show together.
                        state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                        // The empty message needs both no policies and no error, so a failed load
                        // with no policies shows only the error text.
                        if (state.insurances.isEmpty() && state.error == null) {
                            item { Text("No insurance policies found", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        }
                        // LazyColumn needs each key to be unique, so every policy id in the list
                        // must differ.
                        items(state.insurances, key = { it.id }) { PolicyCard(it) }
                    }
                }
            }
            // Declared after the refresh box in the same Box, the alert is drawn on top at the top
            // centre, and dismissing it calls clearFlash.
            FlashAlert(state.flashState, onDismiss = { viewModel.clearFlash() }, modifier = Modifier.align(Alignment.TopCenter))
        }
    }
}

/**
 * The type label is upper-cased ("health" reads "HEALTH") and takes the row's free width, which
 * pushes the status chip to the end.
 */
@Composable
private fun PolicyCard(item: InsuranceItem) {
    DVRCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(item.insuranceType.uppercase(), Modifier.weight(1f), color = primary, style = MaterialTheme.typography.labelMedium)
            StatusChip(item.status)
        }
        Text(item.policyName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text("Policy No: ${item.policyNumber}", style = MaterialTheme.typography.bodySmall)
        Text(item.providerName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        PolicyRow("Coverage", formatINR(item.coverageAmount))
        PolicyRow("Premium", formatINR(item.premiumAmount))
        PolicyRow("Maturity", formatINR(item.maturityAmount))
        // Only startDate may be null and falls back to "-", while expiryDate is shown as given.
        PolicyRow("Start date", item.startDate ?: "-")
        PolicyRow("Expiry date", item.expiryDate)
    }
}

/**
 * The label's weight(1f) takes the free width, so the value sits at the right edge of the row.
 */
@Composable
private fun PolicyRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
    }
}
