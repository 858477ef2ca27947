/*
 * Draws the payroll screen's header from a PayrollState snapshot and sends user actions to
 * PayrollViewModel: the arrows step the month and the tabs pick the half-month period. Nothing is
 * changed here directly; the view model updates the state, and the new month, year and period come
 * back through state on the next recomposition.
 */
package com.veltevia.staffapp.ui.screens.payroll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.veltevia.staffapp.ui.theme.primary

/**
 * Payroll header: month navigator and the half-month period TabRow.
 */
@Composable
internal fun PayrollHeaderContent(
    state: PayrollState,
    model: PayrollViewModel,
) {
    // A full-width column with fixed padding stacks the month row above the period tabs.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passes a relative step rather than a month number, leaving changeMonth to work out
            // the new month and year.
            IconButton(onClick = { model.changeMonth(-1) }) {
                Icon(Icons.Default.ChevronLeft, "Previous month")
            }
            // The month name from loaded data takes priority; while state.data is null,
            // getMonthName(state.month) fills in, so with month 3 the title reads getMonthName(3)
            // followed by state.year until data arrives.
            Text(
                "${state.data?.monthName ?: getMonthName(state.month)} ${state.year}",
                style      = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // Mirrors the back arrow with a step of +1.
            IconButton(onClick = { model.changeMonth(1) }) {
                Icon(Icons.Default.ChevronRight, "Next month")
            }
        }

        // Periods are numbered from 1, tab indices from 0.
        TabRow(
            selectedTabIndex = state.period - 1,
            containerColor   = Color.Transparent,
            contentColor     = primary,
            indicator        = { tabPositions ->
                // A period without a tab here, such as 3, gets no indicator.
                if (state.period - 1 < tabPositions.size) TabRowDefaults.SecondaryIndicator(
                    Modifier.tabIndicatorOffset(tabPositions[state.period - 1]),
                    color = primary,
                )
            },
            divider          = {},
        ) {
            // Only two tabs exist; the indicator indexes tabPositions with period - 1 only when
            // that list has the entry.
            Tab(selected = state.period == 1, onClick = { model.changePeriod(1) },
                text = { Text("1st Half") })
            // Each tab only requests a change; its selected flag follows state.period, so the
            // highlight moves once the view model has updated the state.
            Tab(selected = state.period == 2, onClick = { model.changePeriod(2) },
                text = { Text("2nd Half") })
        }
    }
}
