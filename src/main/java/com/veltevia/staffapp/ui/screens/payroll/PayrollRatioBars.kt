/*
 * Draws a two-colour bar comparing earnings and deductions, with percentage labels beneath it. The
 * earnings and deductions shares in the payroll ratio set each segment's width through row
 * weights. The labels print the unclamped percentages, so a share below 1 can still show its real
 * value even though its segment is widened.
 */
package com.veltevia.staffapp.ui.screens.payroll

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veltevia.staffapp.data.api.PayrollData
import com.veltevia.staffapp.ui.theme.statusAbsent
import com.veltevia.staffapp.ui.theme.statusPresent

@Composable
internal fun ColumnScope.PayrollRatioBars(payroll: PayrollData) {
    Text("Earnings vs Deductions", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))

    // The rounded track behind both segments fills the full width, and the two boxes split that
    // width in proportion to their weights.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(5.dp)),
    ) {
        // Row weights must be positive, so each share is kept at 1 or more
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(payroll.ratio.earningsPct.toFloat().coerceAtLeast(1f))
                .background(statusPresent, RoundedCornerShape(5.dp)),
        )
        // With earnings 80 and deductions 20 the bar splits 80:20, but with deductions 0 the
        // weights become 80 and 1, so the deductions segment still takes 1/81 of the width.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(payroll.ratio.deductionsPct.toFloat().coerceAtLeast(1f))
                .background(statusAbsent, RoundedCornerShape(5.dp)),
        )
    }

    Spacer(Modifier.height(4.dp))

    // SpaceBetween pins the earnings label to the left edge and the deductions label to the right,
    // under the matching ends of the bar.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("Earnings ${payroll.ratio.earningsPct}%", color = statusPresent, style = MaterialTheme.typography.labelSmall)
        Text("Deductions ${payroll.ratio.deductionsPct}%", color = statusAbsent, style = MaterialTheme.typography.labelSmall)
    }
}
