/*
 * Renders the leave-request form inside a sheet's column, with every field's state hoisted into
 * MutableState holders passed in by the caller, so this composable only reads and writes them and
 * never creates or resets them. A Full Day / Half Day toggle decides which date fields and
 * dropdowns appear and keeps the end date consistent with the start date. Date fields hand off to
 * the caller's picker callbacks, while the reason and period dropdowns store a key and show its
 * matching label. The time-window flags and any overlapping leave are computed by the caller, and
 * here they only drive warnings and the submit button's enabled state. Submitting calls
 * viewModel.requestLeave and then hides the form through showLeaveForm.
 */
package com.veltevia.staffapp.ui.screens.attendance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veltevia.staffapp.data.api.LeaveItem
import com.veltevia.staffapp.ui.components.DatePickerField
import com.veltevia.staffapp.ui.theme.primary

/**
 * Dates are plain strings and are compared with String ordering, which is lexicographic, so the
 * range check below matches calendar order only when the caller's format is zero-padded and
 * year-first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.AttendanceScreenSheetContent(
    uiState: AttendanceState,
    viewModel: AttendanceViewModel,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    reasonType: MutableState<String>,
    remarks: MutableState<String>,
    isHalfDay: MutableState<Boolean>,
    halfDayPeriod: MutableState<String>,
    availableHalfDayPeriods: List<Pair<String, String>>,
    existingLeaveForSelectedDates: LeaveItem?,
    reasonExpanded: MutableState<Boolean>,
    periodExpanded: MutableState<Boolean>,
    leaveReasons: List<Pair<String, String>>,
    isLeaveRequestAllowedByTime: Boolean,
    isFullDayAllowedForToday: Boolean,
    openStartDatePicker: () -> Unit,
    openEndDatePicker: () -> Unit,
    showLeaveForm: MutableState<Boolean>,
) {
    // The sheet content scrolls so the remarks field and submit button stay reachable when the
    // half-day dropdown and warnings make the form taller than the sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Request Leave", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("Submit time off requests for approval.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

        Spacer(Modifier.height(4.dp))

        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // Returning to Full Day keeps the current range unless the end string sorts before the
            // start string, in which case the end is pulled up to the start so the range is never
            // reversed.
            SegmentedButton(
                selected = !isHalfDay.value,
                onClick = {
                    isHalfDay.value = false
                    // Reset end date if it's before start date
                    if (endDate.value < startDate.value) endDate.value = startDate.value
                },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = primary.copy(alpha = 0.1f),
                    activeContentColor = primary,
                    activeBorderColor = primary
                )
            ) {
                Text("Full Day")
            }
            // Selecting Half Day overwrites the end date with the start date, so switching back to
            // Full Day begins from a one-day range.
            SegmentedButton(
                selected = isHalfDay.value,
                onClick = {
                    isHalfDay.value = true
                    endDate.value = startDate.value // Half day is always one day
                },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = primary.copy(alpha = 0.1f),
                    activeContentColor = primary,
                    activeBorderColor = primary
                )
            ) {
                Text("Half Day")
            }
        }

        // The same start-date state serves as the single date in half-day mode, so only the label
        // changes.
        DatePickerField(
            value = startDate.value,
            label = if (isHalfDay.value) "Date" else "Start Date",
            onClick = openStartDatePicker
        )

        // In half-day mode the end field is hidden but endDate keeps its value; submission ignores
        // it and sends the start date as the end.
        if (!isHalfDay.value) {
            DatePickerField(value = endDate.value, label = "End Date", onClick = openEndDatePicker)
        }

        // Time validation warnings
        if (startDate.value.isNotBlank()) {
            // At most one warning shows: the general cut-off flag wins, and the full-day message
            // appears only in full-day mode when the general cut-off still allows a request.
            if (!isLeaveRequestAllowedByTime) {
                Text(
                    "Leave requests for today cannot be submitted after 6:00 PM.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error
                )
            } else if (!isHalfDay.value && !isFullDayAllowedForToday) {
                Text(
                    "Full day leave for today cannot be submitted after 1:00 PM. Please select Half Day.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error
                )
            }
        }

        // onExpandedChange flips the current value itself rather than using the value it is given,
        // so each anchor tap toggles the menu.
        ExposedDropdownMenuBox(
            expanded = reasonExpanded.value,
            onExpandedChange = { reasonExpanded.value = !reasonExpanded.value }
        ) {
            // Shows the label paired with the stored key; if the key is not in leaveReasons, the
            // raw key is shown instead.
            OutlinedTextField(
                value = leaveReasons.find { it.first == reasonType.value }?.second ?: reasonType.value,
                onValueChange = {},
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = reasonExpanded.value) },
                modifier = Modifier.fillMaxWidth().menuAnchor(),
                label = { Text("Leave Reason") }
            )
            // Picking an item stores its key, not its label, and closes the menu.
            ExposedDropdownMenu(expanded = reasonExpanded.value, onDismissRequest = { reasonExpanded.value = false }) {
                leaveReasons.forEach { reason ->
                    DropdownMenuItem(
                        text = { Text(reason.second) },
                        onClick = {
                            reasonType.value = reason.first
                            reasonExpanded.value = false
                        }
                    )
                }
            }
        }

        // The period picker appears only for half day while the time window is open; when the
        // window is closed the submit button is disabled anyway.
        if (isHalfDay.value && isLeaveRequestAllowedByTime) {
            ExposedDropdownMenuBox(
                expanded = periodExpanded.value,
                onExpandedChange = { periodExpanded.value = it },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Same key-to-label lookup as the reason field, falling back to the raw stored
                // period if it is not among availableHalfDayPeriods.
                OutlinedTextField(
                    value = availableHalfDayPeriods.find { it.first == halfDayPeriod.value }?.second ?: halfDayPeriod.value,
                    onValueChange = {},
                    readOnly = true,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = periodExpanded.value) },
                    modifier = Modifier.fillMaxWidth().menuAnchor(),
                    label = { Text("Half Day Period") }
                )
                ExposedDropdownMenu(
                    expanded = periodExpanded.value,
                    onDismissRequest = { periodExpanded.value = false }
                ) {
                    availableHalfDayPeriods.forEach { period ->
                        DropdownMenuItem(text = { Text(period.second) }, onClick = {
                            halfDayPeriod.value = period.first; periodExpanded.value = false
                        })
                    }
                }
            }
        }

        // Remarks are optional and trimmed only at submission, so spaces typed here stay visible
        // until then.
        OutlinedTextField(
            value = remarks.value,
            onValueChange = { remarks.value = it },
            placeholder = { Text("Remarks (optional)") },
            label = { Text("Remarks") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3
        )

        // An overlapping request found by the caller is reported with its status and range, and
        // its presence alone disables the submit button below.
        if (existingLeaveForSelectedDates != null) {
            Text(
                "You already have a ${existingLeaveForSelectedDates.status} request for this period (${existingLeaveForSelectedDates.startDate} to ${existingLeaveForSelectedDates.endDate}).",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }

        Spacer(Modifier.height(4.dp))
        // A full-day request needs both dates, the general time flag and isFullDayAllowedForToday.
        // A half-day request needs the start date, a non-blank period and the general time flag.
        // Both need no overlapping leave and no submission in progress. For example, half day with
        // a blank period stays disabled even within the time window. The reason is not checked. On
        // click, the form is hidden in the same handler, so the request's result is not awaited
        // here.
        Button(
            onClick = {
                viewModel.requestLeave(startDate.value.trim(), (if (isHalfDay.value) startDate.value else endDate.value).trim(), reasonType.value, remarks.value.trim(), isHalfDay = isHalfDay.value, halfDayPeriod = if (isHalfDay.value) halfDayPeriod.value else null); showLeaveForm.value = false
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.isSubmittingLeave && startDate.value.isNotBlank() && (isHalfDay.value || endDate.value.isNotBlank()) && (!isHalfDay.value || halfDayPeriod.value.isNotBlank()) && existingLeaveForSelectedDates == null && isLeaveRequestAllowedByTime && (isHalfDay.value || isFullDayAllowedForToday),
            colors = ButtonDefaults.buttonColors(containerColor = primary)
        ) {
            // While isSubmittingLeave is true, a spinner replaces the label, and the enabled check
            // above blocks repeat taps.
            if (uiState.isSubmittingLeave) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
            else Text("Submit Request")
        }
    }
}
