/*
 * Renders a payroll's net pay inside a caller's Column: a label, the amount formatted by formatINR
 * in a bold headline style, a status chip, and a payment date line that appears only when the
 * payroll carries one.
 */
package com.veltevia.staffapp.ui.screens.payroll

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.veltevia.staffapp.data.api.PayrollData
import com.veltevia.staffapp.ui.components.StatusChip
import com.veltevia.staffapp.ui.components.formatINR
import com.veltevia.staffapp.ui.theme.primary

/**
 * Card content showing the net pay, payment status and, if paid, the payment date.
 */
@Composable
internal fun ColumnScope.NetPayDetails(
    payroll: PayrollData,
) {
    Text(
        "Net Pay",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The raw netPay value goes straight to formatINR, so currency formatting is done there, not
    // here.
    Text(
        formatINR(payroll.netPay),
        style = MaterialTheme.typography.headlineLarge,
        color = primary,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(4.dp))
    // The chip is shown for every status, paid or not, so only the date line depends on payment.
    StatusChip(payroll.paymentStatus)
    // A null paymentDate drops the whole line rather than printing "Paid on null".
    if (payroll.paymentDate != null) {
        Text(
            "Paid on ${payroll.paymentDate}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
