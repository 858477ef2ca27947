/*
 * Renders a scrollable change-password form inside a parent column, editing password and
 * visibility state that the caller owns and passes in as MutableState. Pressing the button checks
 * the three fields locally and reports the first failure through the view model's flash message.
 * When all checks pass, it sends a ChangePasswordRequest through changePassword and hides the
 * form. It later flashes the returned message and clears the fields if that message reports
 * success.
 */
package com.veltevia.staffapp.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.veltevia.staffapp.data.api.ChangePasswordRequest
import com.veltevia.staffapp.ui.components.FlashAlertState

/**
 * Declared on ColumnScope, so it can only be called inside a column; submitting is only read here,
 * to disable the button and swap its label for a spinner.
 */
@Composable
fun ColumnScope.ChangePasswordFormContent(
    viewModel: ProfileViewModel,
    currentPassword: MutableState<String>,
    currentPasswordVisible: MutableState<Boolean>,
    newPassword: MutableState<String>,
    newPasswordVisible: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    confirmPasswordVisible: MutableState<Boolean>,
    submitting: State<Boolean>,
    showPasswordForm: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Change Password",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Ensure your new password is at least 6 characters long and different from your current one.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Each field has its own visibility flag, so revealing one password leaves the other two
        // masked.
        PasswordEditableField(
            label    = "Current Password",
            value    = currentPassword.value,
            onChange = { currentPassword.value = it },
            visible  = currentPasswordVisible.value,
            onToggle = { currentPasswordVisible.value = it }
        )
        PasswordEditableField(
            label    = "New Password",
            value    = newPassword.value,
            onChange = { newPassword.value = it },
            visible  = newPasswordVisible.value,
            onToggle = { newPasswordVisible.value = it }
        )
        PasswordEditableField(
            label    = "Confirm New Password",
            value    = confirmPassword.value,
            onChange = { confirmPassword.value = it },
            visible  = confirmPasswordVisible.value,
            onToggle = { confirmPasswordVisible.value = it }
        )

        Spacer(Modifier.height(4.dp))
        Button(
            onClick = {
                when {
                    // Checks run in this order and only the first failure is flagged; for example,
                    // a blank current password with a 3-character new one reports only the
                    // current-password message. isBlank also treats whitespace-only input as
                    // empty.
                    currentPassword.value.isBlank() ->
                        viewModel.setFlash(FlashAlertState("Current password is required"))
                    // Length counts raw characters, spaces included, so "12345" (5) fails and "12
                    // 345" (6) passes; the confirmation is compared only after this passes.
                    newPassword.value.length < 6 ->
                        viewModel.setFlash(FlashAlertState("New password must be at least 6 characters"))
                    newPassword.value != confirmPassword.value ->
                        viewModel.setFlash(FlashAlertState("Passwords do not match"))
                    else -> {
                        viewModel.changePassword(ChangePasswordRequest(
                            currentPassword = currentPassword.value,
                            newPassword     = newPassword.value
                        )) { message ->
                            viewModel.setFlash(FlashAlertState(message))
                            // Success is recognised only by the word "successfully" in the
                            // returned text, ignoring case; any other message leaves the typed
                            // values in place.
                            if (message.contains("successfully", ignoreCase = true)) {
                                currentPassword.value = ""
                                newPassword.value = ""
                                confirmPassword.value = ""
                            }
                        }
                        // This runs as soon as the request is handed over, not inside the
                        // callback, so the form closes before the outcome message arrives, whether
                        // the change succeeds or fails.
                        showPasswordForm.value = false
                    }
                }
            },
            modifier  = Modifier.fillMaxWidth(),
            enabled = !submitting.value
        ) {
            SubmitButtonContent(isLoading = submitting.value)
        }
    }
}

@Composable
private fun SubmitButtonContent(isLoading: Boolean) {
    if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    else Text("Update Password")
}
