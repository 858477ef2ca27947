/*
 * Holds the profile screen's state as read-only StateFlows and runs every network call in
 * viewModelScope. Construction starts loadProfile at once, which fills data and reports failures
 * through flashState, while refresh fetches the same profile quietly under its own flag. The four
 * submit actions share the submitting flag and report one message string to the caller's onResult.
 * On success, every action except the password change reloads the profile so data matches the
 * server.
 */
package com.veltevia.staffapp.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veltevia.staffapp.data.api.ChangePasswordRequest
import com.veltevia.staffapp.data.api.ProfileData
import com.veltevia.staffapp.data.api.ProfileUpdateRequest
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.ui.components.FlashAlertState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ProfileViewModel : ViewModel() {

    /**
     * Stays null until the first successful fetch, and a failed fetch leaves the previous value in
     * place.
     */
    private val _data = MutableStateFlow<ProfileData?>(null)
    val data: StateFlow<ProfileData?> = _data.asStateFlow()

    /**
     * Starts true because init launches loadProfile immediately, so the screen shows loading
     * before the first request runs.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /**
     * Shared by requestProfileUpdate, uploadDocument, uploadProfilePhoto and changePassword. Each
     * sets it true on start and false in its finally block.
     */
    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()
    /**
     * Null means no alert is shown, and setFlash and clearFlash let the UI raise or dismiss one.
     */
    private val _flashState = MutableStateFlow<FlashAlertState?>(null)
    val flashState: StateFlow<FlashAlertState?> = _flashState.asStateFlow()

    fun setFlash(state: FlashAlertState) { _flashState.value = state }
    fun clearFlash() { _flashState.value = null }

    init {
        loadProfile()
    }

    /**
     * Unlike loadProfile, errors here are caught without an alert, so a failed refresh keeps the
     * current data, and finally clears the flag either way.
     */
    fun refresh() {
        viewModelScope.launch {
            _refreshing.value = true
            try {
                val resp = RetrofitClient.service.getProfile()
                _data.value = resp.data
            } catch (e: Exception) {
            } finally {
                _refreshing.value = false
            }
        }
    }

    fun loadProfile() {
        viewModelScope.launch {
            // Set true again on every call, including the reloads launched after a successful
            // submit.
            _loading.value = true
            try {
                val resp = RetrofitClient.service.getProfile()
                _data.value = resp.data
            } catch (e: Exception) {
                // When the exception has no message, the fixed fallback text is shown instead.
                _flashState.value = FlashAlertState(e.message ?: "Failed to load profile")
            } finally {
                _loading.value = false
            }
        }
    }

    fun requestProfileUpdate(request: ProfileUpdateRequest, onResult: (String) -> Unit) {
        viewModelScope.launch {
            _submitting.value = true
            try {
                val resp = RetrofitClient.service.requestProfileUpdate(request)
                // A response with success false still returns normally, so the server's message is
                // used if present, otherwise the fallback.
                if (resp.success) {
                    onResult(resp.message ?: "Profile update request submitted")
                    // loadProfile launches its own coroutine, so submitting is cleared in finally
                    // without waiting for this reload to finish.
                    loadProfile()
                } else {
                    onResult(resp.message ?: "Unable to submit profile update request")
                }
            } catch (e: Exception) {
                onResult(e.message ?: "Unable to submit profile update request")
            } finally {
                _submitting.value = false
            }
        }
    }

    fun uploadDocument(
        docType: String,
        docNumber: String,
        part: MultipartBody.Part,
        onResult: (String) -> Unit
    ) {
        viewModelScope.launch {
            _submitting.value = true
            try {
                val resp = RetrofitClient.service.uploadProfileDocument(
                    docType.toRequestBody(),
                    docNumber.ifBlank { null }?.toRequestBody(),
                    part
                )
                if (resp.success) {
                    onResult(resp.message ?: "Document uploaded successfully")
                    loadProfile()
                } else {
                    onResult(resp.message ?: "Unable to upload document")
                }
            } catch (e: Exception) {
                onResult(e.message ?: "Unable to upload document")
            } finally {
                _submitting.value = false
            }
        }
    }

    fun uploadProfilePhoto(part: MultipartBody.Part, onResult: (String) -> Unit) {
        viewModelScope.launch {
            _submitting.value = true
            try {
                val resp = RetrofitClient.service.uploadProfilePhoto(part)
                if (resp.success) {
                    // Runs only after a successful photo upload, before onResult and the profile
                    // reload.
                    RetrofitClient.updateImageVersion()
                    onResult(resp.message ?: "Profile photo uploaded successfully")
                    loadProfile()
                } else {
                    onResult(resp.message ?: "Unable to upload profile photo")
                }
            } catch (e: Exception) {
                onResult(e.message ?: "Unable to upload profile photo")
            } finally {
                _submitting.value = false
            }
        }
    }

    fun changePassword(request: ChangePasswordRequest, onResult: (String) -> Unit) {
        viewModelScope.launch {
            _submitting.value = true
            try {
                val resp = RetrofitClient.service.changePassword(request)
                // The profile is not reloaded after a password change, since no profile data is
                // refetched on this path.
                if (resp.success) {
                    onResult(resp.message ?: "Password changed successfully")
                } else {
                    onResult(resp.message ?: "Unable to change password")
                }
            } catch (e: Exception) {
                onResult(e.message ?: "Unable to change password")
            } finally {
                _submitting.value = false
            }
        }
    }
}
