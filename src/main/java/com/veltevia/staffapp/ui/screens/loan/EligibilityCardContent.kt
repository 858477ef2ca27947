/*
 * Renders the body of an advance-eligibility card inside a caller's column: a title, three
 * currency figures in a row, a utilization bar and a percentage label. Every value is read from
 * one AdvanceEligibility, with amounts passed through formatINR and each figure laid out by
 * MiniStat.
 */
package com.veltevia.staffapp.ui.screens.loan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.veltevia.staffapp.data.api.AdvanceEligibility
import com.veltevia.staffapp.ui.components.formatINR
import com.veltevia.staffapp.ui.theme.statusAbsent
import com.veltevia.staffapp.ui.theme.statusPresent

/**
 * As a ColumnScope extension it must be called inside a Column, and it adds its children there
 * instead of creating its own container.
 */
@Composable
internal fun ColumnScope.EligibilityCardContent(elig: AdvanceEligibility) {
    Text("Advance Eligibility", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(12.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        MiniStat("Max Eligible", formatINR(elig.maxEligible))
        MiniStat("Used", formatINR(elig.used))
        MiniStat("Available", formatINR(elig.available))
    }
    Spacer(Modifier.height(8.dp))
    // Utilization as a 0..1 fraction for the progress bar
    val progress = remember(elig) { { (elig.usedPct.toFloat() / 100f).coerceIn(0f, 1f) } }
    // The bar switches to statusAbsent only above 80, so exactly 80% still shows statusPresent.
    LinearProgressIndicator(
        progress = progress,
        modifier = Modifier.fillMaxWidth().height(8.dp),
        color = if (elig.usedPct > 80) statusAbsent else statusPresent,
        trackColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        strokeCap = StrokeCap.Round
    )
    // The label shows the raw usedPct, which is not clamped, so it can read 130% while the bar is
    // full.
    Text(
        "${elig.usedPct}% utilized",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
