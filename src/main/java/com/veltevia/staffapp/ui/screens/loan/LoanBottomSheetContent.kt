/*
 * Renders the form in a bottom sheet for a staff member to request either a loan or a salary
 * advance, choosing which by the selected tab in the screen state. The class takes every input's
 * state holder, the parsed amounts and the dropdown options from its caller, and its single
 * composable reads and writes those holders directly, so typed text and dropdown choices live
 * outside this class. Submitting hands the values to the view model and then hides the form
 * through the shared visibility state.
 */
package com.veltevia.staffapp.ui.screens.loan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veltevia.staffapp.ui.theme.primary

/**
 * Holds no state of its own: each MutableState is owned by the caller and is written here on
 * input, while amountValue, tenureValue, advanceAmountValue and emiPreview are plain values fixed
 * when the object is built. Button enabling and submission read those fixed values rather than the
 * current text, so the caller has to build a new instance whenever the text changes for the two to
 * agree.
 */
class LoanBottomSheetContent(
    private val amountInputState: MutableState<String>,
    private val amountValue: Double?,
    private val tenureValue: Int?,
    private val viewModel: LoanViewModel,
    private val selectedPurposeState: MutableState<String>,
    private val advanceAmountInputState: MutableState<String>,
    private val advanceReasonState: MutableState<String>,
    private val advanceAmountValue: Double?,
    private val selectedDeductionMonthState: MutableState<String>,
    private val loanState: State<LoanScreenState>,
    private val purposeExpandedState: MutableState<Boolean>,
    private val purposes: List<String>,
    private val tenureInputState: MutableState<String>,
    private val emiPreview: String,
    private val showFormState: MutableState<Boolean>,
    private val deductionMonthExpandedState: MutableState<Boolean>,
    private val deductionMonthOptions: List<String>,
) {
    /**
     * Opting in is required because ExposedDropdownMenuBox and menuAnchor are experimental
     * Material 3 APIs, and both dropdowns below use them.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ColumnScope.Content() {
        // Vertical scrolling keeps the lower fields and the button reachable when the sheet is
        // shorter than the form, for example while the keyboard is open.
        Column(
            modifier            = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Tab 0 selects the loan form, and any other tab index falls through to the advance
            // form.
            val isLoanContext = loanState.value.selectedTab == 0
            if (isLoanContext) {
                Text("New Loan Request", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(4.dp))

                // Stores the raw text unchanged, with no filtering of non-digits. Parsing into
                // amountValue happens outside this class.
                OutlinedTextField(
                    value         = amountInputState.value,
                    onValueChange = { amountInputState.value = it },
                    label         = { Text("Loan Amount (₹)") },
                    placeholder   = { Text("Enter amount between ₹1,000 to ₹50,000") },
                    leadingIcon   = { Icon(Icons.Default.AccountBalance, null, tint = primary) },
                    modifier      = Modifier.fillMaxWidth(),
                    singleLine    = true
                )

                // The property delegates to the caller's purposeExpandedState, so opening or
                // closing the menu writes straight into that shared state.
                var expanded by purposeExpandedState
                // Tapping the anchor flips the current value, so a second tap closes a menu the
                // first tap opened.
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
                    OutlinedTextField(
                        value         = selectedPurposeState.value,
                        onValueChange = {},
                        readOnly      = true,
                        label         = { Text("Purpose") },
                        leadingIcon   = { Icon(Icons.Default.Info, null) },
                        trailingIcon  = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                        modifier      = Modifier.menuAnchor().fillMaxWidth()
                    )
                    // Dismissing by tapping outside only closes the menu. Choosing an item both
                    // stores the purpose and closes it.
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        purposes.forEach { p ->
                            DropdownMenuItem(
                                text    = { Text(p) },
                                onClick = { selectedPurposeState.value = p; expanded = false }
                            )
                        }
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment     = Alignment.Top
                ) {
                    // Tenure is free text like the amount, and tenureValue is the caller's parsed
                    // form of it.
                    OutlinedTextField(
                        value         = tenureInputState.value,
                        onValueChange = { tenureInputState.value = it },
                        label         = { Text("Tenure (months)") },
                        modifier      = Modifier.weight(1f),
                        singleLine    = true
                    )
                    // A fixed read-only label, not bound to any state, so the displayed rate never
                    // changes.
                    OutlinedTextField(
                        value         = "0.0% p.a.",
                        onValueChange = {},
                        label         = { Text("Interest") },
                        readOnly      = true,
                        modifier      = Modifier.weight(1f),
                        singleLine    = true
                    )
                }

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape    = RoundedCornerShape(12.dp),
                    color    = MaterialTheme.colorScheme.surfaceContainerLow
                ) {
                    // The EMI text arrives already formatted through the constructor, and nothing
                    // is computed from the amount or tenure here.
                    EmiPreview(emiPreview = emiPreview)
                }

                Spacer(Modifier.height(4.dp))

                // The check only requires both parsed values to be positive, and the purpose is
                // not checked. For example, amount 5000.0 with tenure 12 and no request in flight
                // enables the button, but a null tenure counts as 0 and disables it. The ₹1,000 to
                // ₹50,000 range in the placeholder is not enforced here.
                val canSubmit = !loanState.value.isRequestingLoan && (amountValue ?: 0.0) > 0 && (tenureValue ?: 0) > 0
                // Hides the form right after calling requestLoan, without waiting for the outcome.
                // The ?: fallbacks only keep the arguments non-null, since the button is enabled
                // only when both values are positive.
                Button(
                    onClick  = {
                        viewModel.requestLoan(amountValue ?: 0.0, selectedPurposeState.value, tenureValue ?: 0)
                        showFormState.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled  = canSubmit,
                    colors   = ButtonDefaults.buttonColors(containerColor = primary)
                ) { SubmitLoanButtonContent(loanState = loanState) }

            } else {
                Text("Request Advance", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(4.dp))

                OutlinedTextField(
                    value         = advanceAmountInputState.value,
                    onValueChange = { advanceAmountInputState.value = it },
                    label         = { Text("Advance Amount (₹)") },
                    placeholder   = { Text("e.g. 5000") },
                    leadingIcon   = { Icon(Icons.Default.AccountBalance, null, tint = primary) },
                    modifier      = Modifier.fillMaxWidth(),
                    singleLine    = true
                )

                // A separate expanded state from the purpose menu keeps the two dropdowns from
                // opening together. Like the purpose menu, it delegates to a holder owned by the
                // caller.
                var expanded by deductionMonthExpandedState
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
                    OutlinedTextField(
                        value         = selectedDeductionMonthState.value,
                        onValueChange = {},
                        readOnly      = true,
                        label         = { Text("Deduction Month") },
                        leadingIcon   = { Icon(Icons.Default.CalendarMonth, null) },
                        trailingIcon  = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                        modifier      = Modifier.menuAnchor().fillMaxWidth()
                    )
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        // Options come from the caller in list order. The chosen string is stored
                        // as-is and sent unchanged to requestAdvance.
                        deductionMonthOptions.forEach { option ->
                            DropdownMenuItem(
                                text    = { Text(option) },
                                onClick = { selectedDeductionMonthState.value = option; expanded = false }
                            )
                        }
                    }
                }

                // minLines = 3 gives the reason room to wrap. It is not single-line, so newlines
                // are kept in the stored text.
                OutlinedTextField(
                    value         = advanceReasonState.value,
                    onValueChange = { advanceReasonState.value = it },
                    label         = { Text("Reason") },
                    placeholder   = { Text("Why do you need this advance?") },
                    modifier      = Modifier.fillMaxWidth(),
                    minLines      = 3
                )

                Spacer(Modifier.height(4.dp))

                // A reason made only of whitespace, such as "   ", is blank and keeps the button
                // disabled. The deduction month is not checked, so an empty selection can still be
                // submitted.
                val canSubmit = !loanState.value.isRequestingAdvance && (advanceAmountValue ?: 0.0) > 0 && advanceReasonState.value.isNotBlank()
                // The reason is trimmed only when sent, while the stored text keeps its spaces.
                // The form closes immediately, the same way as the loan submit.
                Button(
                    onClick  = {
                        viewModel.requestAdvance(advanceAmountValue ?: 0.0, selectedDeductionMonthState.value, advanceReasonState.value.trim())
                        showFormState.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled  = canSubmit,
                    colors   = ButtonDefaults.buttonColors(containerColor = primary)
                ) { SubmitAdvanceButtonContent(loanState = loanState) }
            }
        }
    }
}
