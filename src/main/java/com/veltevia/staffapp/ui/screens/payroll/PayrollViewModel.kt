/*
 * Keeps the payroll screen's state in one StateFlow and fills it from a run of service calls for
 * the selected month, year and period. load runs when the object is built and again after a month,
 * period or successful claim change. refresh makes the same calls but only toggles isRefreshing
 * and stays silent on failure. submitClaim sends a multipart request, turning optional receipt
 * URIs into file parts first, and the screen dismisses messages through clearFlash and
 * clearClaimMessage.
 */
package com.veltevia.staffapp.ui.screens.payroll

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.ui.components.FlashAlertState
import com.veltevia.staffapp.utils.FileUtils
import com.veltevia.staffapp.utils.ImageUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class PayrollViewModel : ViewModel() {

    /**
     * Every write goes through update with copy, so each change replaces the whole state object
     * rather than mutating fields.
     */
    private val _state = MutableStateFlow(PayrollState())
    val state: StateFlow<PayrollState> = _state.asStateFlow()

    init {
        load()
    }

    fun clearFlash() = _state.update { it.copy(flash = null) }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(isRefreshing = true) }
            try {
                // The filter values are read once before the calls start, so all seven requests
                // use the same month, year and period.
                val s = _state.value
                val svc = RetrofitClient.service
                val payroll      = svc.getPayroll(s.month, s.year, s.period)
                val dailyPayroll = svc.getDailyPayroll(s.month, s.year, s.period)
                val history      = svc.getPayrollHistory()
                val reimb        = svc.getReimbursements(s.month, s.year, s.period)
                val notifs       = svc.getNotifications()
                val profile      = svc.getProfile()
                val settings     = svc.getSettings()
                _state.update {
                    it.copy(
                        isRefreshing    = false,
                        data            = payroll.data,
                        dailyPayroll    = dailyPayroll.data,
                        history         = history.data ?: emptyList(),
                        reimbursements  = reimb.data,
                        unreadCount     = notifs.data?.unreadCount ?: 0,
                        profilePhoto    = profile.data?.personal?.profilePhoto,
                        profile         = profile.data,
                        settings        = settings.data ?: emptyMap()
                    )
                }
            } catch (e: Exception) {
                // On failure the data already on screen stays and no flash is set, unlike load.
                _state.update { it.copy(isRefreshing = false) }
            }
        }
    }

    fun load() {
        viewModelScope.launch {
            // Clearing loadError and flash first means an earlier error does not stay visible
            // while the new fetch runs.
            _state.update { it.copy(isLoading = true, loadError = null, flash = null) }
            try {
                val s = _state.value
                val svc = RetrofitClient.service
                // Requests run one after another for the selected month, year and period
                val payroll      = svc.getPayroll(s.month, s.year, s.period)
                val dailyPayroll = svc.getDailyPayroll(s.month, s.year, s.period)
                val history      = svc.getPayrollHistory()
                val reimb        = svc.getReimbursements(s.month, s.year, s.period)
                val notifs       = svc.getNotifications()
                val profile      = svc.getProfile()
                val settings     = svc.getSettings()
                // A null history becomes an empty list, null settings an empty map, and a missing
                // unread count becomes 0. Other fields may be set to null.
                _state.update {
                    it.copy(
                        isLoading       = false,
                        data            = payroll.data,
                        dailyPayroll    = dailyPayroll.data,
                        history         = history.data ?: emptyList(),
                        reimbursements  = reimb.data,
                        unreadCount     = notifs.data?.unreadCount ?: 0,
                        profilePhoto    = profile.data?.personal?.profilePhoto,
                        loadError       = null,
                        profile         = profile.data,
                        settings        = settings.data ?: emptyMap()
                    )
                }
            } catch (e: Exception) {
                // An exception from any call skips the rest and the state update, so nothing from
                // a partial load is applied. Only the loading flag and a message change.
                _state.update { it.copy(isLoading = false, flash = FlashAlertState(e.message ?: "Failed to load data")) }
            }
        }
    }

    fun changeMonth(delta: Int) {
        _state.update {
            // With month 1 and delta -1, m becomes 0, so it is set to 12 and the year drops by
            // one. With month 12 and delta +1, m becomes 13, giving month 1 of the next year.
            var m = it.month + delta; var y = it.year
            if (m < 1) { m = 12; y-- }
            if (m > 12) { m = 1; y++ }
            it.copy(month = m, year = y)
        }
        // The update above has already run, so the load coroutine reads the new month and year
        // from _state.value.
        load()
    }

    fun changePeriod(period: Int) {
        // The period value is stored without checks and passed straight to the service calls.
        _state.update { it.copy(period = period) }
        load()
    }

    fun setTab(tab: Int) = _state.update { it.copy(selectedTab = tab) }

    fun submitClaim(
        context: Context,
        expenseDate: String,
        category: String,
        amount: Double,
        description: String,
        startKm: String? = null,
        endKm: String? = null,
        receiptUri: Uri?,
        receiptEndUri: Uri? = null
    ) {
        viewModelScope.launch {
            // Clearing claimMessage and flash here stops the result of an earlier submission from
            // showing during this one.
            _state.update { it.copy(isSubmitting = true, claimMessage = null, flash = null) }

            try {
                // The part stays null when no URI is given or no file could be produced from it.
                val receiptPart = receiptUri?.let { uri ->
                    prepareFilePart(context, uri, "receipt")
                }
                val receiptEndPart = receiptEndUri?.let { uri ->
                    prepareFilePart(context, uri, "receipt_end")
                }

                // Amount is sent as Double.toString, so 12.5 becomes "12.5" and 100 becomes
                // "100.0".
                val resp = RetrofitClient.service.submitClaim(
                    expenseDate  = expenseDate.textPart(),
                    category     = category.textPart(),
                    amount       = amount.toString().textPart(),
                    description  = description.textPart(),
                    startKm      = startKm?.textPart(),
                    endKm        = endKm?.textPart(),
                    receipt      = receiptPart,
                    receipt_end  = receiptEndPart
                )

                if (resp.success) {
                    _state.update { it.copy(isSubmitting = false, claimMessage = resp.message ?: "Claim submitted successfully") }
                    // load clears flash but leaves claimMessage, so the success message survives
                    // the reload.
                    load() // Refresh records after successful claim
                } else {
                    _state.update { it.copy(isSubmitting = false, flash = FlashAlertState(resp.message ?: "Failed to submit claim")) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(isSubmitting = false, flash = FlashAlertState(e.message ?: "Failed to submit claim")) }
            }
        }
    }

    private fun String.textPart(): RequestBody =
        toRequestBody("text/plain".toMediaTypeOrNull())

    /**
     * Reads the MIME type from the content resolver, falling back to application/octet-stream.
     * Images are compressed to at most 1200 by 1200 at quality 80, and other files are copied
     * through FileUtils. Returns null when no file results.
     */
    private fun prepareFilePart(context: Context, uri: Uri, partName: String): MultipartBody.Part? {
        val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val file = if (mimeType.startsWith("image/")) {
            ImageUtils.compressImage(context, uri, maxWidth = 1200, maxHeight = 1200, quality = 80)
        } else {
            FileUtils.getFileFromUri(context, uri)
        }
        return file?.let {
            val reqBody = it.asRequestBody(mimeType.toMediaTypeOrNull())
            // The part uses the local file's name as its filename and the original MIME type as
            // its content type.
            MultipartBody.Part.createFormData(partName, it.name, reqBody)
        }
    }

    /**
     * Only claimMessage is cleared; flash has its own clearFlash.
     */
    fun clearClaimMessage() = _state.update { it.copy(claimMessage = null) }
}
