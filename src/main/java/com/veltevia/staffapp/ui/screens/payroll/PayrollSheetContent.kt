/*
 * Renders a scrolling form for filing an expense claim and forwards the entered values to
 * PayrollViewModel.submitClaim. All field values live in MutableState holders passed in by the
 * caller, so this code only reads and writes them, and each write recomposes the form. When a
 * driving category is chosen, the form shows odometer fields, computes the distance, picks a
 * per-KM rate from the settings in PayrollState and writes the product into the amount field. The
 * submit button stays disabled until the per-category rules hold, and pressing it also hides the
 * form by clearing showClaimForm.
 */
package com.veltevia.staffapp.ui.screens.payroll

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.veltevia.staffapp.ui.components.DatePickerField
import com.veltevia.staffapp.ui.components.showDatePicker
import com.veltevia.staffapp.ui.theme.Primary
import com.veltevia.staffapp.ui.theme.StatusPresent

/**
 * Holds references to state owned by the caller and has no state of its own, so the same values
 * survive when this object is rebuilt. Its invoke operator lets an instance be called like a
 * composable function.
 */
internal class PayrollSheetContent(
    private val context: Context,
    private val expenseDate: MutableState<String>,
    private val claimAmount: MutableState<String>,
    private val claimDescription: MutableState<String>,
    private val receiptLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val claimAmountValue: Double?,
    private val viewModel: PayrollViewModel,
    private val selectedCategory: MutableState<String>,
    private val startKm: MutableState<String>,
    private val endKm: MutableState<String>,
    private val categoryExpanded: MutableState<Boolean>,
    private val categories: List<Pair<String, String>>,
    private val state: State<PayrollState>,
    private val receiptEndLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val receiptUri: MutableState<Uri?>,
    private val receiptEndUri: MutableState<Uri?>,
    private val showClaimForm: MutableState<Boolean>
) {
    /**
     * The opt-in is needed because ExposedDropdownMenuBox and menuAnchor belong to the
     * experimental Material 3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("File a New Claim", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            DatePickerField(
                value = expenseDate.value,
                label = "Expense Date",
                onClick = {
                    showDatePicker(context, expenseDate.value.ifBlank { null }) {
                        expenseDate.value = it
                    }
                }
            )

            ExposedDropdownMenuBox(
                expanded = categoryExpanded.value,
                onExpandedChange = { categoryExpanded.value = !categoryExpanded.value }
            ) {
                // The field is read-only and its change handler does nothing, so only a menu item
                // can change the category. It shows the label paired with the stored value, or
                // "Select Category" when no pair matches, for example while the selection is
                // empty.
                OutlinedTextField(
                    value = categories.firstOrNull { it.first == selectedCategory.value }?.second ?: "Select Category",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Category") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryExpanded.value) },
                    modifier = Modifier.fillMaxWidth().menuAnchor()
                )
                ExposedDropdownMenu(
                    expanded = categoryExpanded.value,
                    onDismissRequest = { categoryExpanded.value = false }
                ) {
                    // Each pair is (stored value, display label). Picking an item stores the
                    // value, not the label, and closes the menu.
                    categories.forEach { (value, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                selectedCategory.value = value
                                categoryExpanded.value = false
                            }
                        )
                    }
                }
            }

            // The driving-related blocks below key off these two exact category values; any other
            // value gets the plain receipt layout.
            val isDrivingCat = selectedCategory.value == "driving_allowance"
            val isDrivingLoad = selectedCategory.value == "driving_allowance_load"
            if (isDrivingCat || isDrivingLoad) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedTextField(
                        value = startKm.value,
                        onValueChange = { 
                            if (it.all { char -> char.isDigit() || char == '.' }) {
                                startKm.value = it
                            }
                        },
                        label = { Text("Start KM Reading") },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = endKm.value,
                        onValueChange = { 
                            if (it.all { char -> char.isDigit() || char == '.' }) {
                                endKm.value = it
                            }
                        },
                        label = { Text("End KM Reading") },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }

                // A blank or unparseable reading counts as 0.0. With start 120 and end still
                // blank, dist is -120, so no amount is computed until end exceeds start.
                val start = startKm.value.toDoubleOrNull() ?: 0.0
                val end = endKm.value.toDoubleOrNull() ?: 0.0
                val dist = end - start
                if (dist > 0) {
                    // Settings values are strings. A missing or non-numeric entry falls back to
                    // the literal default: a threshold of 500, load rates of 4.0 or 3.5, and
                    // service rates of 3.0 or 2.65.
                    val threshold = state.value.settings["reimb_driving_threshold"]?.toDoubleOrNull() ?: 500.0
                    val rate = if (isDrivingLoad) {
                        // A distance equal to the threshold takes the lower-distance rate. For
                        // example, a load trip from 100 to 400 KM covers 300 KM, which is at most
                        // 500, so the rate is 4.0 and the amount is 1200.0.
                        if (dist <= threshold) (state.value.settings["reimb_driving_rate_load_lt_threshold"]?.toDoubleOrNull() ?: 4.0)
                        else (state.value.settings["reimb_driving_rate_load_gt_threshold"]?.toDoubleOrNull() ?: 3.5)
                    } else {
                        if (dist <= threshold) (state.value.settings["reimb_driving_rate_service_lt_threshold"]?.toDoubleOrNull() ?: 3.0)
                        else (state.value.settings["reimb_driving_rate_service_gt_threshold"]?.toDoubleOrNull() ?: 2.65)
                    }
                    // For example, a service trip from 100 to 700 KM covers 600 KM, which is above
                    // 500, so with the default rate of 2.65 the amount is 1590.0.
                    val calculatedAmt = dist * rate
                    // Keyed on the computed amount, the effect overwrites the amount field
                    // whenever distance or rate changes. A manual edit survives only until the
                    // readings change again.
                    LaunchedEffect(calculatedAmt) { claimAmount.value = calculatedAmt.toString() }
                    // The distance is rounded to one decimal for display; the rate is printed as
                    // the raw Double.
                    Text(
                        "Distance: ${"%.1f".format(dist)} KM @ Rs $rate/KM",
                        color = Primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The start photo button uses the same launcher as the generic receipt button,
                    // and its color reads receiptUri. The button turns StatusPresent once a URI is
                    // held, and the same URI is the one the validity check requires.
                    OutlinedButton(
                        onClick = { receiptLauncher.launch(arrayOf("image/*")) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = if(receiptUri.value != null) StatusPresent else MaterialTheme.colorScheme.primary)
                    ) { Text("Start KM Photo") }
                    
                    // This button launches receiptEndLauncher, and its color follows
                    // receiptEndUri, the value the validity check tests for end photos.
                    OutlinedButton(
                        onClick = { receiptEndLauncher.launch(arrayOf("image/*")) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = if(receiptEndUri.value != null) StatusPresent else MaterialTheme.colorScheme.primary)
                    ) { Text("End KM Photo") }
                }
                Text(
                    text = if (isDrivingLoad) "* Both Start and End KM photos are mandatory for Load Vehicle." else "* For distance > 500KM, End KM photo is mandatory.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Unlike the odometer fields, the amount accepts any text. Submission relies on
            // claimAmountValue supplied by the caller, not on parsing this string here.
            OutlinedTextField(
                value = claimAmount.value,
                onValueChange = { claimAmount.value = it },
                label = { Text("Amount (Rs)") },
                placeholder = { Text("0.00") },
                leadingIcon = { Text("Rs") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            OutlinedTextField(
                value = claimDescription.value,
                onValueChange = { claimDescription.value = it },
                label = { Text("Description") },
                placeholder = { Text("What was expensed?") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2
            )
            // This button is shown only outside the driving categories. It accepts images and
            // PDFs, and its result shares receiptUri with the start photo.
            if (!isDrivingCat && !isDrivingLoad) {
                OutlinedButton(
                    onClick = { receiptLauncher.launch(arrayOf("image/*", "application/pdf")) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Attach Receipt") }
            }
            // Adds 4dp on top of the column's 12dp spacing before the submit button.
            Spacer(Modifier.height(4.dp))
            
            // Driving claims need both readings and the start photo; the end photo is required
            // for load vehicles, and for service trips only beyond 500 KM.
            val isFormValid = !state.value.isSubmitting && 
                expenseDate.value.isNotBlank() && 
                claimDescription.value.isNotBlank() && 
                (claimAmountValue != null && claimAmountValue > 0) &&
                (if (isDrivingCat || isDrivingLoad) {
                    // For a service trip from 100 to 650 KM, the 550 KM distance exceeds 500, so
                    // receiptEndUri must be set. An end reading of 550 gives 450 KM, which passes
                    // without it. Unparseable readings count as 0.0 here.
                    startKm.value.isNotBlank() && 
                    endKm.value.isNotBlank() && 
                    receiptUri.value != null &&
                    (if (isDrivingCat) ((endKm.value.toDoubleOrNull() ?: 0.0) - (startKm.value.toDoubleOrNull() ?: 0.0) <= 500 || receiptEndUri.value != null) else receiptEndUri.value != null)
                } else true)

            // Readings and the end photo are sent as null outside the driving categories, so
            // values left over from an earlier category choice are dropped. The amount falls back
            // to 0.0, although the button is enabled only when claimAmountValue is positive. The
            // form is hidden right after the call returns, without waiting on the submission
            // result.
            Button(
                onClick = {
                    viewModel.submitClaim(
                        context = context,
                        expenseDate = expenseDate.value.trim(),
                        category = selectedCategory.value,
                        amount = claimAmountValue ?: 0.0,
                        description = claimDescription.value.trim(),
                        startKm = if (isDrivingCat || isDrivingLoad) startKm.value else null,
                        endKm = if (isDrivingCat || isDrivingLoad) endKm.value else null,
                        receiptUri = receiptUri.value,
                        receiptEndUri = if (isDrivingCat || isDrivingLoad) receiptEndUri.value else null
                    )
                    showClaimForm.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = isFormValid,
                colors = ButtonDefaults.buttonColors(containerColor = Primary)
            ) { Text("Submit Claim") }
        }
    }
}
