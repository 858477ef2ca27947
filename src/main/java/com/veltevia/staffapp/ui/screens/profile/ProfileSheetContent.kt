/*
 * Builds the edit-profile sheet: a photo card, twelve text fields and a submit button, all backed
 * by MutableState objects the caller owns and passes in. Each field's change lambda writes
 * straight into its MutableState, and Content reads those values back on recomposition. Saving
 * packs the current values into a ProfileUpdateRequest, hands it to the view model and closes the
 * form through showEditForm. The photo path reads selectedPhotoUri, turns it into a multipart part
 * with the form name "profile_photo", starts the upload and then clears the selection.
 */
package com.veltevia.staffapp.ui.screens.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veltevia.staffapp.data.api.ProfileData
import com.veltevia.staffapp.data.api.ProfileUpdateRequest
import com.veltevia.staffapp.ui.components.DVRCard
import com.veltevia.staffapp.ui.components.FlashAlertState
import com.veltevia.staffapp.ui.components.FlashAlertType
import com.veltevia.staffapp.ui.theme.primary

/**
 * Sheet content for the profile edit form.
 */
internal class ProfileSheetContent(
    private val hasPendingRequest: Boolean,
    private val photoPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val viewModel: ProfileViewModel,
    private val context: Context,
    private val selectedPhotoUri: MutableState<Uri?>,
    private val data: State<ProfileData?>,
    private val submitting: State<Boolean>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val nativePlace: MutableState<String>,
    private val education: MutableState<String>,
    private val bloodGroup: MutableState<String>,
    private val panNumber: MutableState<String>,
    private val uanNumber: MutableState<String>,
    private val esiNumber: MutableState<String>,
    private val accountNo: MutableState<String>,
    private val ifscCode: MutableState<String>,
    private val bankName: MutableState<String>,
    private val showEditForm: MutableState<Boolean>,
) {
    /**
     * Starts a photo upload from the picked URI. It stops early with a flash message when nothing
     * is picked or the URI cannot be turned into a part, so the view model is only called with a
     * usable part.
     */
    private fun uploadPhoto() {
        val uri = selectedPhotoUri.value
        if (uri == null) {
            viewModel.setFlash(FlashAlertState(message = "Please choose a photo"))
            return
        }

        // A null part means the selected content could not be read. The second check covers that
        // case.
        val part = context.createImagePart(uri, "profile_photo")
        if (part == null) {
            viewModel.setFlash(FlashAlertState(message = "Unable to read selected photo"))
            return
        }

        // Whatever message the callback gets is shown as a SUCCESS flash.
        viewModel.uploadProfilePhoto(part) { message ->
            viewModel.setFlash(
                FlashAlertState(
                    message = message,
                    type = FlashAlertType.SUCCESS,
                ),
            )
        }
        // The selection is cleared as soon as uploadProfilePhoto returns, not when its callback
        // runs. The card then stops showing the picked photo while the upload is still in
        // progress.
        selectedPhotoUri.value = null
    }

    /**
     * Every field is sent, whether or not it was edited. The callback's message is flashed with
     * FlashAlertState's default type.
     */
    private fun saveProfile() {
        viewModel.requestProfileUpdate(
            ProfileUpdateRequest(
                name = name.value,
                email = email.value,
                phone = phone.value,
                nativePlace = nativePlace.value,
                education = education.value,
                bloodGroup = bloodGroup.value,
                panNumber = panNumber.value,
                uanNumber = uanNumber.value,
                esiNumber = esiNumber.value,
                bankAccountNo = accountNo.value,
                bankIfsc = ifscCode.value,
                bankName = bankName.value,
            ),
        ) { message ->
            viewModel.setFlash(FlashAlertState(message = message))
        }
        // The form is hidden right after the request is handed off. This happens without waiting
        // for the callback.
        showEditForm.value = false
    }

    /** Scrollable content of the edit profile sheet. */
    @Composable
    fun ColumnScope.Content() {
        // The horizontal padding is applied before the bottom padding, so the content gets 20dp on
        // each side and 32dp below the last element. The column scrolls because the sheet holds
        // more fields than fit on screen.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Edit Profile", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)

            // These reads subscribe this composable to the states, so picking a photo, a new
            // profile load or a change in submitting triggers recomposition.
            val selectedPhoto = selectedPhotoUri.value
            val currentPhotoUrl = data.value?.personal?.profilePhoto
            val isSubmitting = submitting.value
            val onPhotoSelect = remember(photoPickerLauncher) { { photoPickerLauncher.launch(arrayOf("image/*")) } }
            // This lambda is kept across recompositions and is rebuilt only when viewModel or
            // context changes.
            val onPhotoUpload = remember(viewModel, context) { { uploadPhoto() } }
            PhotoUploadCard(
                hasPendingRequest = hasPendingRequest,
                selectedPhotoUri = selectedPhoto,
                currentPhotoPath = currentPhotoUrl,
                submitting = isSubmitting,
                onPickPhoto = onPhotoSelect,
                onUploadPhoto = onPhotoUpload,
            )

            Text("Personal Details", style = MaterialTheme.typography.titleSmall, color = primary)
            // The remember calls have no keys. Each lambda captures the same MutableState property
            // for the life of this composition, and typing updates that state, which then redraws
            // the field with the new value.
            val onNameChange = remember { { v: String -> name.value = v } }
            EditableField("Full Name", name.value, onNameChange)
            val onPhoneChange = remember { { v: String -> phone.value = v } }
            EditableField("Phone", phone.value, onPhoneChange)
            val onEmailChange = remember { { v: String -> email.value = v } }
            EditableField("Email", email.value, onEmailChange)
            val onNativePlaceChange = remember { { v: String -> nativePlace.value = v } }
            EditableField("Native Place", nativePlace.value, onNativePlaceChange)
            val onEducationChange = remember { { v: String -> education.value = v } }
            EditableField("Education", education.value, onEducationChange)
            val onBloodGroupChange = remember { { v: String -> bloodGroup.value = v } }
            EditableField("Blood Group", bloodGroup.value, onBloodGroupChange)
            val onPanChange = remember { { v: String -> panNumber.value = v } }
            EditableField("PAN Number", panNumber.value, onPanChange)
            val onUanChange = remember { { v: String -> uanNumber.value = v } }
            EditableField("UAN Number", uanNumber.value, onUanChange)
            val onEsiChange = remember { { v: String -> esiNumber.value = v } }
            EditableField("ESI Number", esiNumber.value, onEsiChange)

            // The 4dp spacer adds to the column's 12dp spacing, which sets the bank section
            // slightly further apart.
            Spacer(modifier = Modifier.height(4.dp))
            Text("Bank Details", style = MaterialTheme.typography.titleSmall, color = primary)
            val onAccountChange = remember { { v: String -> accountNo.value = v } }
            EditableField("Account No.", accountNo.value, onAccountChange)
            val onIfscChange = remember { { v: String -> ifscCode.value = v } }
            EditableField("IFSC Code", ifscCode.value, onIfscChange)
            val onBankChange = remember { { v: String -> bankName.value = v } }
            EditableField("Bank Name", bankName.value, onBankChange)

            // A note telling the user that the saved values go to an admin for approval before
            // they are applied.
            DVRCard {
                Text(
                    "Submitting this sends an update request to Admin for approval before changes are applied.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray,
                )
            }

            // Example: with hasPendingRequest true the button stays disabled even when
            // isSubmitting is false. Only a false value for both enables it.
            val isSubmitButtonEnabled = !isSubmitting && !hasPendingRequest
            val onSave = remember(viewModel) { { saveProfile() } }
            Button(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth(),
                enabled = isSubmitButtonEnabled,
            ) {
                // The State object itself is passed, so ButtonContent reads submitting on its own
                // and swaps between the spinner and the label.
                ButtonContent(submitting)
            }
        }
    }
}

/**
 * Shows a 20dp spinner with a 2dp stroke while submitting is true, and the "Save" label otherwise.
 */
@Composable
private fun ButtonContent(submitting: State<Boolean>) {
    if (submitting.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    else Text("Save")
}
