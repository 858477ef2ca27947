/*
 * Shows a staff sign-in form and hands the typed ID and password to LoginViewModel, which posts
 * them through RetrofitClient.service.login and stores the returned tokens and staff details in
 * the given TokenManager. The view model exposes two StateFlows that the screen collects.
 * isLoading disables the button and swaps its label for a spinner, and flashState feeds the
 * FlashAlert drawn over the form. The field text lives in the composable, and onLoginSuccess runs
 * only after all three saves.
 */
package com.veltevia.staffapp.ui.screens.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veltevia.staffapp.data.api.LoginRequest
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.data.local.TokenManager
import com.veltevia.staffapp.ui.components.DVRCard
import com.veltevia.staffapp.ui.components.FlashAlert
import com.veltevia.staffapp.ui.components.FlashAlertState
import com.veltevia.staffapp.ui.theme.OnPrimary
import com.veltevia.staffapp.ui.theme.Primary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/** Signs in through auth/login; a refusal or an empty field is told through flashState. */
class LoginViewModel : ViewModel() {
    /**
     * Set true when a request starts and back to false after its try block; the screen reads it to
     * disable the button and show a spinner.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /**
     * A null flashState means no alert. Each new message replaces the last, and clearFlash or a
     * new attempt sets it back to null.
     */
    private val _flashState = MutableStateFlow<FlashAlertState?>(null)
    val flashState: StateFlow<FlashAlertState?> = _flashState.asStateFlow()

    /**
     * isBlank also rejects whitespace-only input, so "   " counts as empty. The values are sent
     * untrimmed, though, so " S01" reaches the server with its leading space.
     */
    fun login(staffId: String, password: String, tokenManager: TokenManager, onSuccess: () -> Unit) {
        // Both fields are checked here, so an empty one never reaches the server.
        if (staffId.isBlank() || password.isBlank()) {
            _flashState.value = FlashAlertState("Please enter your staff ID and password")
            return
        }
        // Nothing here stops a second call while one is running; only the button's enabled flag
        // does.
        viewModelScope.launch {
            _isLoading.value = true
            // Clearing the alert first hides an old error while the new request is in flight.
            _flashState.value = null
            try {
                val resp = RetrofitClient.service.login(LoginRequest(staffId, password))
                val data = resp.data
                // A reply with success true but no data takes the else branch and shows its
                // message, or "Login failed" when that is null.
                if (resp.success && data != null) {
                    // The access token goes last: storing it flips isLoggedIn, which swaps the start
                    // screen and ends this screen's scope, so the other saves must be done by then.
                    tokenManager.saveRefreshToken(data.refreshToken)
                    tokenManager.saveStaffInfo(data.staff.name, data.staff.staffCode, data.staff.designation)
                    tokenManager.saveToken(data.token)
                    onSuccess()
                } else {
                    _flashState.value = FlashAlertState(resp.message ?: "Login failed")
                }
            } catch (e: HttpException) {
                // A refusal comes as an HTTP error whose body is the envelope; its message is shown.
                val body = e.response()?.errorBody()?.string()
                // Trace: a body of {"message":"Invalid ID"} shows "Invalid ID". A JSON body
                // without message falls back to the HTTP status text from e.message(). A null or
                // non-JSON body makes JSONObject throw, and getOrElse shows that status text too.
                _flashState.value = FlashAlertState(runCatching { JSONObject(body ?: "").optString("message", e.message()) }.getOrElse { e.message() })
            } catch (e: Exception) {
                // Any other failure, such as no network, shows the exception's own message, or
                // "Login failed" when it has none.
                _flashState.value = FlashAlertState(e.message ?: "Login failed")
            }
            // Reset after every caught outcome so the button is enabled again for another try.
            _isLoading.value = false
        }
    }

    fun clearFlash() {
        _flashState.value = null
    }
}

/**
 * The default viewModel() keeps LoginViewModel across configuration change. The typed ID and
 * password use remember, though, so they are lost when the activity is recreated.
 */
@Composable
fun LoginScreen(
    tokenManager: TokenManager,
    onLoginSuccess: () -> Unit,
    viewModel: LoginViewModel = viewModel(),
) {
    var staffId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val isLoading by viewModel.isLoading.collectAsState()
    val flashState by viewModel.flashState.collectAsState()

    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Staff Login", color = Primary, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("Sign in with your staff ID", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            DVRCard(Modifier.padding(top = 24.dp)) {
                OutlinedTextField(
                    value = staffId,
                    onValueChange = { staffId = it },
                    label = { Text("Staff ID") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
                // The click hands over the field values as they are at that moment, and enabled =
                // !isLoading blocks a new tap until the running request finishes.
                Button(
                    onClick = { viewModel.login(staffId, password, tokenManager, onLoginSuccess) },
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp).height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Primary),
                ) {
                    if (isLoading) CircularProgressIndicator(Modifier.size(20.dp), color = OnPrimary, strokeWidth = 2.dp)
                    else Text("Sign In", fontWeight = FontWeight.Bold)
                }
            }
        }
        // Drawn after the Column inside the Box, so the alert overlays the top of the form.
        FlashAlert(flashState, { viewModel.clearFlash() }, Modifier.align(Alignment.TopCenter))
    }
}
