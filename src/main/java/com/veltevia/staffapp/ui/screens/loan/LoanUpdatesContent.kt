/*
 * Renders the history section for one loan: a divider, a "History" heading, then one row per
 * transaction in the screen state whose loanId equals the loan's id. Reading state.value here
 * means the list is read again on each recomposition of this function. The function extends
 * AnimatedVisibilityScope, so it can only be called inside animated-visibility content, though the
 * body uses none of the scope's members.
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
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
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

@Composable
internal fun AnimatedVisibilityScope.LoanUpdatesContent(
    state: State<LoanScreenState>,
    loan: ActiveLoan,
) {
    Column(modifier = Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        Spacer(modifier = Modifier.height(12.dp))

        Text("History", style = MaterialTheme.typography.labelLarge, color = primary)

        Spacer(modifier = Modifier.height(8.dp))

        // Get transactions for this loan
        val transactions =
            state.value.loanData
                ?.transactions
                ?.filter { it.loanId == loan.id }

        // isNullOrEmpty treats three cases alike (no loanData, no transactions list, or no match
        // for this loan) and shows the same placeholder; in the else branch the list is smart-cast
        // to non-null.
        if (transactions.isNullOrEmpty()) {
            Text("No updates yet", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // Rows appear in the order the list holds in the state, with no sorting or keys.
            transactions.forEach { tx ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the icon and text all width left over after the chip, so
                    // the StatusChip keeps its size at the right edge.
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // The match is exact and case-sensitive: "request" gets the History icon,
                        // while any other value, including "Request", gets Info.
                        val icon =
                            when (tx.type) {
                                "request" -> Icons.Default.History
                                else -> Icons.Default.Info
                            }
                        // A null contentDescription marks the icon as decorative; the text beside
                        // it carries the meaning.
                        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = primary)
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            // Other types are named by the type itself, so "approval" reads "Approval".
                            Text(
                                text = if (tx.type == "request") "Loan Request Created" else tx.type.replaceFirstChar { it.uppercase() },
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The date string is shown as stored, with no parsing or formatting.
                            Text(text = tx.date, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    // The raw status string is passed to StatusChip unchanged.
                    StatusChip(tx.status)
                }
            }
        }
    }
}
