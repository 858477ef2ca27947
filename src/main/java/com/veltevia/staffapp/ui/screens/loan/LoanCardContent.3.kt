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
 * The ColumnScope receiver means this must be called inside a Column. The rows and the animated
 * block stack directly in the caller's column.
 */
@Composable
internal fun ColumnScope.LoanCardContent(
    isExpanded: Boolean,
    loan: ActiveLoan,
    stateDelegate: State<LoanScreenState>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = loan.purpose ?: "Loan Request",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusChip(loan.status)
            Spacer(Modifier.width(8.dp))
            // A null content description marks the chevron as decorative for accessibility
            // services.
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
        // A null tenure renders as "-m", because the "m" suffix is added either way.
        MiniStat("Tenure", "${loan.tenureMonths ?: "-"}m")
        MiniStat("EMI", formatINR(loan.monthlyEmi))
        MiniStat("Date", loan.createdAt ?: "-")
    }

    // The details stay out of the composition while collapsed and leave it once the shrink and
    // fade finish. Passing the State rather than its value keeps the read inside
    // ExpandedLoanDetails.
    AnimatedVisibility(
        visible = isExpanded,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut()
    ) {
        ExpandedLoanDetails(stateDelegate, loan)
    }
}
