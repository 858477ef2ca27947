/*
 * Renders three section tabs, "СМЕНЫ", "ШТРАФЫ" and "ПРЕМИИ", marking the one equal to
 * state.selectedTab and forwarding clicks to viewModel.setTab, so the view model owns the choice
 * and the tabs only reflect it.
 */
package com.veltevia.staffapp.ui.screens.payroll

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class PayrollTabsContent(
    private val viewModel: PayrollViewModel,
    private val state: State<PayrollState>,
) {
    @Composable
    operator fun invoke() = run {
        // Unlike the period tabs, indexes here start at 0, so the first tab is selectedTab 0 and
        // the third is 2.
        Tab(selected = state.value.selectedTab == 0, onClick = { viewModel.setTab(0) }, text = {
            Text(
                "СМЕНЫ",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        })
        Tab(selected = state.value.selectedTab == 1, onClick = { viewModel.setTab(1) }, text = {
            Text(
                "ШТРАФЫ",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        })
        Tab(selected = state.value.selectedTab == 2, onClick = { viewModel.setTab(2) }, text = {
            Text(
                "ПРЕМИИ",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        })
    }
}
