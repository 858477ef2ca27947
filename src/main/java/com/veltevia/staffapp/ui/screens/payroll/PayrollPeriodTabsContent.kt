/*
 * Renders three period tabs whose selection mirrors state.period and whose clicks ask the view
 * model to switch period; state is read on each recomposition, so the highlight follows whatever
 * period the view model publishes.
 */
package com.veltevia.staffapp.ui.screens.payroll

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class PayrollPeriodTabsContent(
    private val viewModel: PayrollViewModel,
    private val state: State<PayrollState>,
) {
    @Composable
    operator fun invoke() = run {
        // Tabs are emitted in period order 1, 2, 3, so each tab's position equals its period minus
        // one, the mapping the row indicator relies on.
        Tab(selected = state.value.period == 1, onClick = { viewModel.changePeriod(1) }, text = {
            Text(
                "1-15",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        })
        Tab(selected = state.value.period == 2, onClick = { viewModel.changePeriod(2) }, text = {
            Text(
                "16-закр",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        })
        Tab(selected = state.value.period == 3, onClick = { viewModel.changePeriod(3) }, text = {
            Text(
                "На дату",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        })
    }
}
