/*
 * Renders a tab strip above a body that changes with the chosen tab, for the attendance screen.
 * The class holds a shared mutable tab index, the tab titles, the observed attendance state and
 * the view model, and invoke reads all four on each recomposition. Tapping a tab writes the index,
 * which moves the indicator and swaps the body. While a load runs with no data yet, a centered
 * spinner replaces the body.
 */
package com.veltevia.staffapp.ui.screens.attendance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veltevia.staffapp.ui.theme.primary

// Content of the pull-to-refresh box: the tab row and the selected tab's content.
class AttendanceRefreshContent(
    private val selectedTab: MutableIntState,
    private val tabs: List<String>,
    private val attendanceState: State<AttendanceState>,
    private val viewModel: AttendanceViewModel
) {
    @Composable
    fun invoke(boxScope: BoxScope) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The indicator looks up tabPositions by the current index, so that index must stay
            // between 0 and tabs.size minus 1 or the lookup throws. Passing an empty divider
            // lambda drops the row's default divider line.
            TabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                contentColor = primary,
                indicator = { tabPositions ->
                    TabRowDefaults.Indicator(
                        modifier = Modifier.tabIndicatorOffset(
                            tabPositions[selectedTab.intValue]
                        ),
                        color = primary
                    )
                },
                divider = {},
                tabs = {
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTab.intValue == index,
                            onClick = { selectedTab.intValue = index },
                            text = { Text(title) },
                            selectedContentColor = primary,
                            unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            )
            // The spinner shows only when both conditions hold, so a reload with data already
            // present (isLoading true, data non-null) keeps the old content on screen instead of
            // blanking it.
            if (attendanceState.value.isLoading && attendanceState.value.data == null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = primary)
                }
            } else {
                // Scrolling goes on this inner column, not the outer one, so the tab row stays
                // fixed while long tab content scrolls, with 16dp between items.
                Column(
                    modifier = Modifier.Companion
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Indexes 0, 1 and 2 each pick one tab body, and each gets the current state
                    // snapshot plus the view model. Any other index leaves the column empty.
                    when (selectedTab.intValue) {
                        0 -> AttendanceTabContent(attendanceState.value, viewModel)
                        1 -> LeavesTabContent(attendanceState.value, viewModel)
                        2 -> OtTabContent(attendanceState.value, viewModel)
                    }
                }
            }
        }
    }
}
