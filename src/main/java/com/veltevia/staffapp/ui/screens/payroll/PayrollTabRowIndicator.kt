/*
 * Underlines the tab for the current period, re-reading state on each recomposition so the line
 * moves when the period changes.
 */
package com.veltevia.staffapp.ui.screens.payroll

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.veltevia.staffapp.ui.theme.Primary

internal class PayrollTabRowIndicator(
    private val state: State<PayrollState>,
) {
    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) = run {
        TabRowDefaults.SecondaryIndicator(
            modifier = Modifier.tabIndicatorOffset(tabPositions[state.value.period - 1]),
            color = Primary
        )
    }
}
