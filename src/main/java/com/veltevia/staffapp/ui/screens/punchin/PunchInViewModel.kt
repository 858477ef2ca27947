/*
 * Drives the punch-in and punch-out screen through one immutable PunchInState held in a StateFlow
 * that the UI observes. The screen sets the mode, work type and photo, and calls fetchLocation to
 * get coordinates plus a readable address. It then calls confirmPunchIn, which validates the
 * state, sends a multipart request, and on server success stores today's punch status and
 * schedules reminders. Validation and request errors appear as a flash alert, which the UI
 * dismisses through clearFlash. confirmPunchIn refuses to submit until a fetchLocation call has
 * stored coordinates.
 */
package com.veltevia.staffapp.ui.screens.punchin

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.data.local.ReminderPrefs
import com.veltevia.staffapp.ui.components.FlashAlertState
import com.veltevia.staffapp.utils.ImageUtils
import com.veltevia.staffapp.utils.ReminderManager
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.HttpException

class PunchInViewModel : ViewModel() {

    /**
     * Every mutation goes through update with copy, so readers of state only ever see whole
     * snapshots.
     */
    private val _state = MutableStateFlow(PunchInState())
    val state: StateFlow<PunchInState> = _state.asStateFlow()

    fun setMode(isPunchOut: Boolean) {
        _state.update { it.copy(isPunchOut = isPunchOut) }
    }

    fun setPhoto(uri: Uri, context: Context) {
        // The compressed result, not the original uri, is what confirmPunchIn uploads; photoUri is
        // kept only alongside it in state.
        val compressed = ImageUtils.compressImage(context, uri, 1024, 1024, 80)
        _state.update { it.copy(photoUri = uri, photoFile = compressed) }
    }

    fun setWorkType(type: String) {
        _state.update { it.copy(workType = type) }
    }

    fun fetchLocation(context: Context) {
        // Clearing the coordinates first makes confirmPunchIn reject submission until this new
        // lookup finishes, so a stale fix is never sent.
        _state.update { it.copy(latitude = null, longitude = null, locationName = "Fetching location...") }
        val client = LocationServices.getFusedLocationProviderClient(context)
        // The last known location can be null, for example when no recent fix exists, which the
        // else branch reports instead of waiting for a fresh one.
        client.lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    // Geocoding runs in a coroutine tied to the ViewModel, so coordinates and
                    // address are written together only after it returns.
                    viewModelScope.launch {
                        val locationDetails = reverseGeocode(
                            context,
                            location.latitude,
                            location.longitude
                        )
                        _state.update {
                            it.copy(
                                latitude = location.latitude,
                                longitude = location.longitude,
                                cityName = locationDetails.cityName,
                                addressLine = locationDetails.addressLine,
                                locationName = locationDetails.locationName
                            )
                        }
                    }
                } else {
                    _state.update { current ->
                        current.copy(
                            latitude = null,
                            longitude = null,
                            cityName = "",
                            addressLine = "",
                            locationName = "Location unavailable. Please check GPS."
                        )
                    }
                }
            }
            .addOnFailureListener { error ->
                _state.update { current ->
                    current.copy(
                        latitude = null,
                        longitude = null,
                        cityName = "",
                        addressLine = "",
                        locationName = "Location error: ${error.message}"
                    )
                }
            }
    }

    fun confirmPunchIn(context: Context) {
        // A single snapshot is used for the whole request, so edits made while the upload is
        // running do not change what is sent.
        val s = _state.value
        if (s.latitude == null || s.longitude == null) {
            _state.update { it.copy(flash = FlashAlertState("Location is mandatory. Please wait for location verification.")) }
            return
        }
        // Work type is required only when punching in; punch-out sends no work type part.
        if (!s.isPunchOut && s.workType.isEmpty()) {
            _state.update { it.copy(flash = FlashAlertState("Please select a work type")) }
            return
        }

        viewModelScope.launch {
            // Any earlier alert is cleared so only this attempt's outcome is shown.
            _state.update { it.copy(isLoading = true, flash = null) }
            try {
                val photoPart = s.photoFile?.let { file ->
                    val reqBody = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                    MultipartBody.Part.createFormData("photo", file.name, reqBody)
                }
                fun textPart(v: String) = v.toRequestBody("text/plain".toMediaTypeOrNull())

                // Falls back from address to city to the status text; with a blank address and
                // city "Pune", "Pune" is sent.
                val addressText = s.addressLine.ifBlank { s.cityName.ifBlank { s.locationName } }
                val latPart     = textPart(s.latitude.toString())
                val lngPart     = textPart(s.longitude.toString())
                val locPart     = textPart(addressText)

                val resp = if (s.isPunchOut) {
                    RetrofitClient.service.punchOut(photoPart, latPart, lngPart, locPart)
                } else {
                    val workPart = textPart(s.workType)
                    RetrofitClient.service.punchIn(photoPart, latPart, lngPart, locPart, workPart)
                }

                if (resp.success) {
                    // Persist punch status only when the server confirms the state change.
                    val status = if (s.isPunchOut) "punched_out" else "punched_in"
                    ReminderPrefs(context).setTodayPunchStatus(currentDate(), status)
                    ReminderManager(context).scheduleReminders()
                    _state.update { it.copy(isLoading = false, isSuccess = true) }
                } else {
                    _state.update { it.copy(isLoading = false, flash = FlashAlertState(resp.message ?: "Request failed")) }
                }
            } catch (e: HttpException) {
                // The error body can be read only once, so it is captured here before parsing.
                val body = e.response()?.errorBody()?.string()
                // A missing body makes JSONObject("") throw, and runCatching then falls back to
                // the HTTP status message, as it does for a body without a message field.
                val msg  = runCatching { JSONObject(body ?: "").optString("message", e.message()) }.getOrElse { e.message() }
                _state.update { it.copy(isLoading = false, flash = FlashAlertState(msg)) }
            } catch (e: Exception) {
                // Network and other failures use the exception message, falling back to a
                // mode-specific text when it is null.
                _state.update { it.copy(isLoading = false, flash = FlashAlertState(e.message ?: if (s.isPunchOut) "Punch-out failed" else "Punch-in failed")) }
            }
        }
    }

    fun clearFlash() {
        _state.update { it.copy(flash = null) }
    }
}
