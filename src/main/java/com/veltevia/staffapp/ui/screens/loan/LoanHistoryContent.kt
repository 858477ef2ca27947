/*
 * Renders the transaction history of one loan as a section with a divider, a heading and one row
 * per transaction. It reads the shared screen state's loan data and keeps only the transactions
 * whose loanId matches the given loan's id. Rows keep the order the transactions list already has.
 * Each row pairs a direction icon and a label with a date on the left and a status chip on the
 * right.
 */
package com.veltevia.staffapp.ui.screens.loan

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veltevia.staffapp.data.api.ActiveLoan
import com.veltevia.staffapp.ui.components.StatusChip
import com.veltevia.staffapp.ui.theme.primary
import com.veltevia.staffapp.ui.theme.statusPresent

// Transaction history of a single loan, shown inside the expanded loan card.
@Composable
internal fun AnimatedVisibilityScope.LoanHistoryContent(state: State<LoanScreenState>, loan: ActiveLoan) {
    Column(Modifier.padding(top = 16.dp)) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(12.dp))
        Text("History", color = primary, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        // If loanData or its transactions list is null, this falls back to an empty list, so
        // missing data shows the same message as a loan with no transactions. The filter runs
        // again on each recomposition that reads state.value.
        val history = state.value.loanData?.transactions?.filter { it.loanId == loan.id } ?: emptyList()
        if (history.isEmpty()) {
            Text("No transactions found", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } else history.forEach { tx ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The weight(1f) gives this inner row all the width left after the status chip is
                // measured. This keeps the chip at the right edge even when the label is long.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // Only the exact type "repayment" gets the up arrow with the statusPresent
                    // tint. Every other type, "request" included, gets the down arrow in primary.
                    // No content description is given.
                    Icon(
                        when (tx.type) {
                            "repayment" -> Icons.Default.ArrowUpward
                            else -> Icons.Default.ArrowDownward
                        },
                        null, Modifier.size(20.dp),
                        tint = if (tx.type == "repayment") statusPresent else primary
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // The exact type "request" is labelled "Loan Request"; every other type is
                        // named by the type itself, so "repayment" reads "Repayment".
                        Text(
                            when (tx.type) {
                                "request" -> "Loan Request"
                                else -> tx.type.replaceFirstChar { it.uppercase() }
                            },
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The date string is shown as received, with no parsing or formatting.
                        Text(tx.date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // The raw status string goes straight to StatusChip, which decides how it is
                // displayed.
                StatusChip(tx.status)
            }
        }
    }
}
