/*
 * Shows the earnings section of a payslip inside the caller's column: a heading, one row per
 * earning component, a divider, then the gross total in bold. Basic salary, special allowances and
 * overtime always appear, while the other allowances show only when positive.
 */
package com.veltevia.staffapp.ui.screens.payroll

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veltevia.staffapp.data.api.PayrollData
import com.veltevia.staffapp.ui.theme.statusPresent

@Composable
internal fun ColumnScope.PayrollEarningsList(payroll: PayrollData) {
    Text("Earnings", color = statusPresent, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))

    PayrollRow("Basic Salary", payroll.earnings.basicSalary)
    // Rows with a zero or negative amount are left out so the list holds only components that
    // apply; the rows without a check show even at zero.
    if (payroll.earnings.dearnessAllowance > 0) PayrollRow("Dearness Allowance", payroll.earnings.dearnessAllowance)
    if (payroll.earnings.foodAllowance > 0)     PayrollRow("Food Allowance", payroll.earnings.foodAllowance)
    if (payroll.earnings.drivingAllowance > 0)  PayrollRow("Driving Allowance", payroll.earnings.drivingAllowance)
    PayrollRow("Special Allowances", payroll.earnings.specialAllowances)
    // The hour count goes into the label, so 5 overtime hours reads "Overtime (5h)" beside the
    // overtime amount.
    PayrollRow("Overtime (${payroll.earnings.overtimeHours}h)", payroll.earnings.overtimeAmount)
    if (payroll.earnings.generalEarnings > 0) PayrollRow("General Earnings", payroll.earnings.generalEarnings)

    HorizontalDivider(Modifier.padding(vertical = 4.dp))

    // Gross comes from the payroll data as given and is not summed from the rows above, so hidden
    // rows do not change it.
    PayrollRow("Gross Earnings", payroll.earnings.gross, bold = true)
}
