/*
 * Draws the body of one loan card as three variants, active, closed and rejected, each written as
 * a ColumnScope extension so its rows stack inside the caller's Column. Every variant has the same
 * layout: a header with title, status chip and chevron, a 12dp gap, a row of MiniStat figures,
 * then an animated history section. The caller owns isExpanded and passes it in, so these
 * functions only mirror it in the chevron and the animation and never change it themselves. The
 * screen State is handed on unread to LoanHistoryContent, which builds the expanded details.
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
 * Composable content for a single loan card: summary row, expandable details.
 */
@Composable
internal fun ColumnScope.ActiveLoanCardContent(
    state: State<LoanScreenState>,
    isExpanded: Boolean,
    loan: ActiveLoan,
) {
    // SpaceBetween pushes the title to the left edge and the chip and chevron group to the right
    // edge, whatever the title's length.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // A loan with no purpose is titled "Loan".
        Text(loan.purpose ?: "Loan", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            StatusChip(loan.status)
            Spacer(Modifier.width(8.dp))
            // The chevron points up while expanded and down while collapsed; it only shows the
            // flag and takes no clicks here.
            Icon(
                if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    // SpaceEvenly shares the free width equally around however many stats are emitted, so the row
    // rebalances when one is dropped.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        // Outstanding and EMI both go through formatINR, so the amounts display as rupees.
        MiniStat("Outstanding", formatINR(loan.outstanding))
        MiniStat("EMI", formatINR(loan.monthlyEmi))
        // The month count is shown with an "m" suffix, so 12 renders as "12m".
        MiniStat("Remaining", "${loan.remainingMonths}m")
        // With no next EMI date this stat is skipped and the remaining three spread across the row
        // instead of four.
        if (loan.nextEmiDate != null) MiniStat("Next EMI", loan.nextEmiDate)
    }
    // Expansion grows the section downward while fading it in; collapse reverses both, and the
    // surrounding card's height follows the animation.
    AnimatedVisibility(visible = isExpanded, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
        LoanHistoryContent(state, loan)
    }
}

/**
 * The parameters come in a different order than in the other two variants, so positional calls
 * must match this order.
 */
@Composable
internal fun ColumnScope.ClosedLoanCardContent(
    loan: ActiveLoan,
    isExpanded: Boolean,
    loanState: State<LoanScreenState>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(loan.purpose ?: "Loan", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            StatusChip(loan.status)
            Spacer(Modifier.width(8.dp))
            Icon(
                imageVector = if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    // No verticalAlignment is given, so Row's default of Top applies, the same as the other
    // variants.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        // A closed loan shows its original amount and tenure instead of the outstanding balance
        // and remaining months.
        MiniStat("Amount", formatINR(loan.amount))
        // A null tenure falls back to "-" before the suffix is added, giving "-m"; 24 gives "24m".
        MiniStat("Tenure", "${loan.tenureMonths ?: "-"}m")
        MiniStat("EMI", formatINR(loan.monthlyEmi))
        // The creation date is shown as the raw string, or "-" when absent.
        MiniStat("Date", loan.createdAt ?: "-")
    }
    AnimatedVisibility(
        visible = isExpanded,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut()
    ) {
        LoanHistoryContent(loanState, loan)
    }
}

/**
 * Shows the same four stats as the closed variant; only the title fallback differs.
 */
@Composable
internal fun ColumnScope.RejectedLoanCardContent(
    isExpanded: Boolean,
    loan: ActiveLoan,
    state: State<LoanScreenState>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A rejected entry with no purpose is titled "Loan Request" instead of "Loan".
        Text(
            text = loan.purpose ?: "Loan Request",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        // No horizontalArrangement is given, so Row's default of Start places the chip and chevron
        // side by side.
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusChip(loan.status)
            Spacer(Modifier.width(8.dp))
            Icon(
                if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        MiniStat("Amount", formatINR(loan.amount))
        MiniStat("Tenure", "${loan.tenureMonths ?: "-"}m")
        MiniStat("EMI", formatINR(loan.monthlyEmi))
        MiniStat("Date", loan.createdAt ?: "-")
    }

    // The details stay out of the composition while collapsed and leave it once the shrink and
    // fade finish. Passing the State rather than its value keeps the read inside
    // LoanHistoryContent.
    AnimatedVisibility(
        visible = isExpanded,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut()
    ) {
        LoanHistoryContent(state, loan)
    }
}
