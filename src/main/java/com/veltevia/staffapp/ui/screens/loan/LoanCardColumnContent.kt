/*
 * Renders the body of a pending loan's card inside a column: a header row with the purpose, status
 * chip and expand arrow, a row of four summary figures, and an animated history section below.
 * Whether the card is open comes from the caller through isExpanded, since nothing here changes
 * it.
 */
package com.veltevia.staffapp.ui.screens.loan

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.veltevia.staffapp.data.api.ActiveLoan
import com.veltevia.staffapp.ui.components.StatusChip
import com.veltevia.staffapp.ui.components.formatINR

/**
 * The extension receiver lets the caller place these rows directly inside its own column.
 */
@Composable
fun ColumnScope.PendingLoanCardContent(
    isExpanded: Boolean,
    loan: ActiveLoan,
    state: State<LoanScreenState>
) {
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.SpaceBetween,
        Alignment.CenterVertically
    ) {
        // A null purpose falls back to the fixed title.
        Text(
            loan.purpose ?: "Loan Request",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            StatusChip(loan.status)
            Spacer(Modifier.width(8.dp))
            // The arrow points up while expanded and down while collapsed; its null description
            // keeps screen readers from announcing it.
            Icon(
                if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    // Top alignment keeps the four stats level even when their values differ in height.
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.SpaceEvenly,
        Alignment.Top
    ) {
        MiniStat("Amount", formatINR(loan.amount))
        // The month count gets an "m" suffix, so 12 shows as "12m".
        MiniStat("Tenure", "${loan.tenureMonths ?: "-"}m")
        MiniStat("EMI", formatINR(loan.monthlyEmi))
        // The creation value is shown exactly as received, or "-" when null.
        MiniStat("Requested", loan.createdAt ?: "-")
    }
    // Collapsing shrinks and fades the history instead of removing it at once.
    AnimatedVisibility(
        visible = isExpanded,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut()
    ) {
        // Screen state and this loan pass through unchanged to the history view.
        LoanHistoryContent(state,loan)
    }
}
