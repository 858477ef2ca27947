/*
 * Shows a staff member's profile and lets them edit it, upload documents and change their
 * password. ProfileViewModel holds the profile, loading, refreshing, submitting and flash state as
 * observable values, which the screen collects and passes down to profileContent and three modal
 * bottom sheets. When a new profile value arrives, it is copied into remembered form holders. The
 * sheets receive those holders as MutableState and write back into them directly. File pickers
 * store the chosen Uris; helper extensions turn them into multipart parts before handing them to
 * the view model. Resuming the screen triggers a load or refresh.
 */
package com.veltevia.staffapp.ui.screens.profile

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.graphics.BitmapFactory
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veltevia.staffapp.data.api.DocumentInfo
import com.veltevia.staffapp.data.api.ProfileData
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.data.local.TokenManager
import com.veltevia.staffapp.ui.components.DVRCard
import com.veltevia.staffapp.ui.components.FlashAlert
import com.veltevia.staffapp.ui.components.FlashAlertState
import com.veltevia.staffapp.ui.components.StatusChip
import com.veltevia.staffapp.ui.theme.Primary
import com.veltevia.staffapp.utils.ImageUtils
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Owns all form, picker and sheet-visibility state here, not inside the sheets, so typed values
 * and picked files survive a sheet being dismissed and reopened while the screen stays composed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    tokenManager: TokenManager,
    viewModel: ProfileViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val data by viewModel.data.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val submitting by viewModel.submitting.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // True only when a request exists and its status is exactly "pending". A null profile, no
    // request, or any other status gives false.
    val hasPendingRequest = data?.editRequest?.status == "pending"
    // The FAB `when` below and the `when` in profileContent both branch on these same indices, so
    // changing the order of `tabs` means updating both.
    var selectedTab by remember { mutableIntStateOf(0) } // 0 = Personal, 1 = Work, 2 = Documents, 3 = Security

// Keyed on lifecycleOwner and viewModel, so the observer is registered again only when one of them
// changes. onDispose removes it so the old owner does not keep calling into the view model.
DisposableEffect(lifecycleOwner, viewModel) {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Refresh when data is already loaded, otherwise load it
            if (data != null) viewModel.refresh()
            else viewModel.loadProfile()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}
    // Used as the `v` query value on the server photo URL. A new value gives ProfilePhoto a
    // different model, which makes it fetch the image again.
    val imageVersionState by RetrofitClient.imageVersion.collectAsStateWithLifecycle()
    val tabs = listOf("Personal", "Work", "Documents", "Security")

    // These holders use remember with no key: they persist across recompositions but start empty
    // each time the screen enters composition, until LaunchedEffect(data) fills them.
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val nativePlace = remember { mutableStateOf("") }
    val education = remember { mutableStateOf("") }
    val bloodGroup = remember { mutableStateOf("") }
    val panNumber = remember { mutableStateOf("") }
    val uanNumber = remember { mutableStateOf("") }
    val esiNumber = remember { mutableStateOf("") }
    var workLocation by remember { mutableStateOf("") }
    val accountNo = remember { mutableStateOf("") }
    val ifscCode = remember { mutableStateOf("") }
    val bankName = remember { mutableStateOf("") }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val currentPasswordVisible = remember { mutableStateOf(false) }
    val newPasswordVisible = remember { mutableStateOf(false) }
    val confirmPasswordVisible = remember { mutableStateOf(false) }
    // Starts as "aadhaar", which is the first key in DocumentUploadCard's type list, so the
    // dropdown shows a real label from the start.
    val selectedDocType = remember { mutableStateOf("aadhaar") }
    val docNumber = remember { mutableStateOf("") }
    // The Uri and display name are set together by the PDF picker and kept after the sheet closes.
    // The name labels the pick button; the Uri is read only when Upload is tapped.
    var selectedPdfUri by remember { mutableStateOf<Uri?>(null) }
    var selectedPdfName by remember { mutableStateOf<String?>(null) }
    val docTypeExpanded = remember { mutableStateOf(false) }
    // Once set, this Uri takes precedence over the server photo path in the header, so the picked
    // image shows before it is uploaded.
    val selectedPhotoUri = remember { mutableStateOf<Uri?>(null) }

    // Runs again for every new data value and overwrites the fields with server values, discarding
    // unsaved edits. A null profile returns early and leaves the fields unchanged. Nullable server
    // fields become "" through orEmpty; name and email are copied as they are.
    LaunchedEffect(data) {
        val profile = data ?: return@LaunchedEffect
        name.value = profile.personal.name
        phone.value = profile.personal.phone.orEmpty()
        email.value = profile.personal.email
        nativePlace.value = profile.personal.nativePlace.orEmpty()
        education.value = profile.personal.education.orEmpty()
        bloodGroup.value = profile.personal.bloodGroup.orEmpty()
        panNumber.value = profile.personal.panNumber.orEmpty()
        uanNumber.value = profile.personal.uanNumber.orEmpty()
        esiNumber.value = profile.personal.esiNumber.orEmpty()
        workLocation = profile.work.workLocation.orEmpty()
        accountNo.value = profile.bank.accountNo.orEmpty()
        ifscCode.value = profile.bank.ifscCode.orEmpty()
        bankName.value = profile.bank.bankName.orEmpty()
    }

    // OpenDocument delivers null when the user cancels, so a cancelled pick keeps the previous
    // selection. The MIME filter is supplied at launch time in documentSheet.
    val pdfPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            selectedPdfUri = uri
            selectedPdfName = getDisplayName(context, uri)
        }
    }

    // The launcher is handed to the edit sheet; a non-null result immediately replaces the header
    // photo through selectedPhotoUri.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            selectedPhotoUri.value = uri
        }
    }

    // Each flag shows exactly one ModalBottomSheet. A FAB sets it, and the sheet's dismiss or its
    // own submit path clears it.
    val showEditForm = remember { mutableStateOf(false) }
val showDocUpload = remember { mutableStateOf(false) }
val showPasswordForm = remember { mutableStateOf(false) }

// skipPartiallyExpanded makes each sheet open fully instead of stopping at a half-height state.
val editSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
val docSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
val passwordSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
val flash by viewModel.flashState.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { 
                    Text(
                        "Profile", 
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    ) 
                },
                navigationIcon = { 
                    IconButton(onClick = onBack) { 
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack, 
                            contentDescription = "Back",
                            tint = MaterialTheme.colorScheme.primary
                        ) 
                    } 
                },
                actions = {
                    IconButton(onClick = {
                        scope.launch {
                            tokenManager.clearAll()
                            // Navigation happens only after clearAll returns, so the next screen
                            // never sees the old token.
                            onLogout()
                        }
                    }) {
                        Icon(
                            Icons.AutoMirrored.Filled.Logout, 
                            contentDescription = "Logout", 
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow
                )
            )
        },
        floatingActionButton = {
    when (selectedTab) {
        // Only tabs 0, 2 and 3 get a button. Tab 1 (Work) matches no branch, so no FAB is shown
        // there.
        0 -> FloatingActionButton(
            onClick = { showEditForm.value = true },
            shape = CircleShape,
            containerColor = Primary,
            contentColor = Color.White
        ) { Icon(Icons.Default.Edit, contentDescription = "Edit") }
        2 -> FloatingActionButton(
            onClick = { showDocUpload.value = true },
            shape = CircleShape,
            containerColor = Primary,
            contentColor = Color.White
        ) { Icon(Icons.Default.Upload, contentDescription = "Upload") }
        3 -> FloatingActionButton(
            onClick = { showPasswordForm.value = true },
            shape = CircleShape,
            containerColor = Primary,
            contentColor = Color.White
        ) { Icon(Icons.Default.Lock, contentDescription = "Change Password") }
    }
}
    ) { padding ->
        Box(modifier = Modifier
    .fillMaxSize()
    .padding(padding)) {
    // This is separate from `loading`: `loading` drives the first-load spinner in profileContent,
    // while `refreshing` drives only the pull indicator, so existing content stays visible during
    // a refresh.
    val refreshing by viewModel.refreshing.collectAsState()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier.fillMaxSize()
    ) {
        // The tab index is hoisted into this screen; profileContent only reports taps through the
        // lambda, so the FAB and the body always agree on the current tab.
        profileContent(viewModel, loading, data, selectedPhotoUri.value, imageVersionState, selectedTab, { selectedTab = it }, tabs, hasPendingRequest, flash)
    }

    if (showEditForm.value) {
        ModalBottomSheet(
            onDismissRequest = { showEditForm.value = false },
            sheetState = editSheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // The form holders and showEditForm are passed as MutableState so the sheet's edits
            // and its close action write straight into this screen's state. data and submitting
            // are collected again here as State objects.
            with(ProfileSheetContent(hasPendingRequest, photoPickerLauncher, viewModel, context, selectedPhotoUri, viewModel.data.collectAsState(), viewModel.submitting.collectAsState(), name, phone, email, nativePlace, education, bloodGroup, panNumber, uanNumber, esiNumber, accountNo, ifscCode, bankName, showEditForm)) { Content() }
        }
    }

    if (showDocUpload.value) {
        ModalBottomSheet(
            onDismissRequest = { showDocUpload.value = false },
            sheetState = docSheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // The PDF Uri and name are passed as plain values read at this composition. When the
            // picker updates them, this block recomposes with the new values.
            documentSheet(pdfPickerLauncher, viewModel, context, selectedDocType, docNumber, selectedPdfName, docTypeExpanded, selectedPdfUri, showDocUpload, submitting)
        }
    }

    if (showPasswordForm.value) {
        ModalBottomSheet(
            onDismissRequest = { showPasswordForm.value = false },
            sheetState = passwordSheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // Receives the password holders, their visibility flags and showPasswordForm, so the
            // form can write its fields and close its own sheet.
            ChangePasswordFormContent(viewModel, currentPassword, currentPasswordVisible, newPassword, newPasswordVisible, confirmPassword, confirmPasswordVisible, viewModel.submitting.collectAsState(), showPasswordForm)
        }
    }
}
    }
}

/**
 * A stateless single-line field: the caller owns the text and must store each new value passed to
 * onValueChange, or typing has no visible effect.
 */
@Composable
fun EditableField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true
    )
}

/**
 * Visibility is hoisted: the trailing button calls onToggle with the negated flag. While hidden,
 * PasswordVisualTransformation masks only what is displayed, and `value` is passed through
 * unchanged.
 */
@Composable
fun PasswordEditableField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    visible: Boolean,
    onToggle: (Boolean) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { onToggle(!visible) }) {
                passwordVisibilityIcon(visible)
            }
        },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true
    )
}

/**
 * A null value is shown as "-". An empty string is not replaced, so it shows as a blank value next
 * to its label.
 */
@Composable
private fun ProfileRow(
    label: String,
    value: String?
) {
    DVRCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                value ?: "-",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * The Upload button is enabled only when nothing is submitting and a photo has been picked. The
 * pick button's label reflects whether a photo is picked, one already exists, or neither.
 */
@Composable
fun PhotoUploadCard(
    hasPendingRequest: Boolean,
    selectedPhotoUri: Uri?,
    currentPhotoPath: String?,
    submitting: Boolean,
    onPickPhoto: () -> Unit,
    onUploadPhoto: () -> Unit
) {
    DVRCard {
        Text("Profile Photo", style = MaterialTheme.typography.titleSmall)
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            if (hasPendingRequest) {
                "Photo upload is available separately even when a profile update request is pending."
            } else {
                "Choose a profile photo image and upload it here."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(modifier = Modifier.height(12.dp))

        Button(
            onClick = onPickPhoto,
            modifier = Modifier.fillMaxWidth()
        ) {
            photoButtonLabel(selectedPhotoUri, currentPhotoPath)
        }

        Spacer(modifier = Modifier.height(12.dp))

        Button(
            onClick = onUploadPhoto,
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitting && selectedPhotoUri != null
        ) {
            uploadPhotoButtonLabel(submitting)
        }
    }
}

/**
 * Unlike PhotoUploadCard, Upload here is enabled whenever nothing is submitting, even with no PDF
 * chosen. documentSheet's onUpload handles that case with a flash message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DocumentUploadCard(
    selectedDocType: String,
    onDocTypeChange: (String) -> Unit,
    docNumber: String,
    onDocNumberChange: (String) -> Unit,
    selectedPdfName: String?,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onPickPdf: () -> Unit,
    onUpload: () -> Unit,
    submitting: Boolean
) {
    // The first element of each pair is the key sent with the upload; the second is the label
    // shown. docTypeMenu maps the selected key back to its label.
    val documentTypes = listOf(
        "aadhaar" to "Aadhaar Card",
        "pan" to "PAN Card",
        "bank_passbook" to "Bank Passbook",
        "driving_license" to "Driving License",
        "uan" to "UAN Card",
        "pf" to "PF Nomination",
        "esi" to "ESI Card",
        "other" to "Other"
    )

    DVRCard {
        Text("Upload PDF document", style = MaterialTheme.typography.titleSmall)
        Spacer(modifier = Modifier.height(12.dp))

        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = onExpandedChange
        ) {
            docTypeMenu(
                documentTypes = documentTypes,
                selectedDocType = selectedDocType,
                expanded = expanded,
                onExpandedChange = onExpandedChange,
                onDocTypeChange = onDocTypeChange
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        OutlinedTextField(
            value = docNumber,
            onValueChange = onDocNumberChange,
            modifier = Modifier.fillMaxWidth(),
            label = { DocumentNumberLabel() },
            singleLine = true
        )

        Spacer(modifier = Modifier.height(12.dp))

        Button(
            onClick = onPickPdf,
            modifier = Modifier.fillMaxWidth()
        ) {
            pdfButtonLabel(selectedPdfName)
        }

        Spacer(modifier = Modifier.height(12.dp))

        Button(
            onClick = onUpload,
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitting
        ) {
            uploadPdfButtonLabel(submitting)
        }
    }
}

/**
 * docType is shown with underscores turned into spaces and only its first character uppercased, so
 * "bank_passbook" becomes "Bank passbook". Blank numbers are hidden, and the divider and "PDF
 * uploaded" note appear only when hasFile is true.
 */
@Composable
private fun DocumentRow(doc: DocumentInfo) {
    DVRCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        Icons.Default.Description,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                    Text(
                        doc.docType.replace('_', ' ').replaceFirstChar { it.uppercase() },
                        style = MaterialTheme.typography.titleSmall
                    )
                }
                doc.docNumber?.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "No: $it",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                doc.uploadedAt?.let {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "Uploaded: $it",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (doc.hasFile) {
                    Spacer(modifier = Modifier.height(6.dp))
                    HorizontalDivider()
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "PDF uploaded",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(modifier = Modifier.size(12.dp))
            StatusChip(doc.status)
        }
    }
}

/**
 * Copies the document into cacheDir, because asRequestBody needs a File. The local name keeps only
 * the last path component of the display name, e.g. "a/b/x.pdf" becomes "x.pdf", and falls back to
 * "document.pdf" for "", "." or "..". The part still carries the original display name. Uploads
 * with the same name reuse one cache file. The function returns null when no stream can be opened;
 * copy errors propagate to the caller.
 */
private fun Context.createPdfPart(uri: Uri): MultipartBody.Part? {
    val input = contentResolver.openInputStream(uri) ?: return null
    val fileName = getDisplayName(this, uri) ?: "document.pdf"
    val localName = File(fileName).name.takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "document.pdf"
    val tempFile = File(cacheDir, localName)
    input.use { stream -> FileOutputStream(tempFile).use { output -> stream.copyTo(output) } }
    val body = tempFile.asRequestBody("application/pdf".toMediaType())
    return MultipartBody.Part.createFormData("document", fileName, body)
}

/**
 * Returns null when ImageUtils.compressImage returns null. Otherwise it sends the returned file
 * under the caller's field name, labelled image/jpeg, with limits of 1024×1024 and quality 80
 * passed to the compressor.
 */
fun Context.createImagePart(uri: Uri, fieldName: String): MultipartBody.Part? {
    val compressed = ImageUtils.compressImage(
        context = this,
        uri = uri,
        maxWidth = 1024,
        maxHeight = 1024,
        quality = 80
    ) ?: return null

    val requestFile = compressed.asRequestBody("image/jpeg".toMediaType())
    return MultipartBody.Part.createFormData(fieldName, compressed.name, requestFile)
}

/**
 * Queries the provider with every column and uses DISPLAY_NAME from the first row when that column
 * exists. If the cursor is null, the column is missing or there are no rows, it falls back to the
 * Uri's last path segment, which may itself be null. `use` closes the cursor even on the early
 * return.
 */
private fun getDisplayName(context: Context, uri: Uri): String? {
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index >= 0 && cursor.moveToFirst()) return cursor.getString(index)
    }
    return uri.lastPathSegment
}

/**
 * Absolute http(s) URLs are kept as they are. Otherwise leading slashes are trimmed and the path
 * is appended to getBaseWebUrl(). For example, "/uploads/p.jpg" with version 3 becomes base +
 * "uploads/p.jpg?v=3".
 */
private fun String.toProfilePhotoUrl(version: Long): String {
    val full = if (startsWith("http://") || startsWith("https://")) this else RetrofitClient.getBaseWebUrl() + trimStart('/')
    return "$full?v=$version"
}

/**
 * Null data shows a spinner while loading and an error text otherwise. With data, it shows the
 * header, any edit request, the tab row and the selected tab's rows, all in one scrolling column.
 */
@Composable
private fun profileContent(
    viewModel: ProfileViewModel,
    loading: Boolean,
    data: ProfileData?,
    selectedPhotoUri: Uri?,
    imageVersion: Long,
    selectedTab: Int,
    onTabChange: (Int) -> Unit,
    tabs: List<String>,
    hasPendingRequest: Boolean,
    flash: FlashAlertState?
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Placed before the null check so messages still show when the profile failed to load.
        FlashAlert(flash, onDismiss = { viewModel.clearFlash() })
        if (data == null) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                if (loading) CircularProgressIndicator() else Text("Unable to load profile")
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A picked Uri wins over the server path. If both are null, the model is null and
                // ProfilePhoto falls back to the placeholder icon.
                ProfilePhoto(selectedPhotoUri ?: data.personal.profilePhoto?.toProfilePhotoUrl(imageVersion))
                Spacer(modifier = Modifier.size(16.dp))
                Column {
                    Text(data.personal.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(
                        listOfNotNull(data.work.designation, data.work.staffCode).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The card appears for any request, pending or not; only its heading changes with
            // hasPendingRequest, and the review note appears only when present.
            data.editRequest?.let { request ->
                DVRCard {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(if (hasPendingRequest) "Update request awaiting approval" else "Last update request")
                        StatusChip(request.status)
                    }
                    request.reviewNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
            TabRow(selectedTabIndex = selectedTab) {
                tabs.forEachIndexed { index, title ->
                    Tab(selected = selectedTab == index, onClick = { onTabChange(index) }, text = { Text(title) })
                }
            }
            val p = data.personal
            val w = data.work
            // Index 3 and any other value fall to `else`, which shows only a hint; the password
            // form itself opens from the Lock FAB.
            when (selectedTab) {
                0 -> listOf(
                    "Full Name" to p.name, "Phone" to p.phone, "Email" to p.email, "Native Place" to p.nativePlace,
                    "Education" to p.education, "Blood Group" to p.bloodGroup, "PAN Number" to p.panNumber,
                    "UAN Number" to p.uanNumber, "ESI Number" to p.esiNumber, "Account No." to data.bank.accountNo,
                    "IFSC Code" to data.bank.ifscCode, "Bank Name" to data.bank.bankName
                ).forEach { (label, value) -> ProfileRow(label, value) }
                1 -> listOf(
                    "Staff Code" to w.staffCode, "Designation" to w.designation, "Department" to w.department,
                    "Work Location" to w.workLocation, "Reporting Manager" to w.reportingManager,
                    "Date of Joining" to w.dateOfJoining, "Status" to w.status
                ).forEach { (label, value) -> ProfileRow(label, value) }
                2 -> if (data.documents.isEmpty()) Text("No documents uploaded yet")
                     else data.documents.forEach { DocumentRow(it) }
                else -> DVRCard {
                    Text("Password", style = MaterialTheme.typography.titleSmall)
                    Text("Use the lock button to change your password.", style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Room for the floating button.
            Spacer(modifier = Modifier.height(72.dp))
        }
    }
}

/**
 * produceState starts at null and restarts whenever `model` changes, so the placeholder shows
 * until the new image is decoded.
 */
@Composable
private fun ProfilePhoto(model: Any?) {
    val context = LocalContext.current
    // model is the picked Uri or the versioned photo URL; a new version loads the photo again.
    val photo by produceState<ImageBitmap?>(null, model) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // A Uri is read through the content resolver. Any other model is cast to a String
                // URL and fetched synchronously with the shared httpClient on the IO dispatcher.
                val bytes = if (model is Uri) context.contentResolver.openInputStream(model)?.use { it.readBytes() }
                else RetrofitClient.httpClient.newCall(Request.Builder().url(model as String).build()).execute().use { it.body?.bytes() }
                // Missing bytes make `!!` throw, and an undecodable image yields a null bitmap
                // that throws on conversion. runCatching turns both, and any network error, into
                // null, so the icon is shown.
                BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size).asImageBitmap()
            }.getOrNull()
        }
    }
    val modifier = Modifier.size(72.dp).clip(CircleShape)
    // Crop fills the 72dp circle. The fallback icon gets a primaryContainer background with 16dp
    // padding inside the same clipped size.
    photo?.let { Image(it, "Profile photo", modifier, contentScale = ContentScale.Crop) }
        ?: Icon(Icons.Default.Person, "Profile photo", modifier.background(MaterialTheme.colorScheme.primaryContainer).padding(16.dp))
}

@Composable
private fun documentSheet(
    pdfPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    viewModel: ProfileViewModel,
    context: Context,
    selectedDocType: MutableState<String>,
    docNumber: MutableState<String>,
    selectedPdfName: String?,
    docTypeExpanded: MutableState<Boolean>,
    selectedPdfUri: Uri?,
    showDocUpload: MutableState<Boolean>,
    submitting: Boolean
) {
    Column(modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp)) {
        // The part is built when Upload is tapped. With no Uri, or a stream that cannot be opened,
        // only a flash is set and the sheet stays open for another pick.
        DocumentUploadCard(
            selectedDocType = selectedDocType.value,
            onDocTypeChange = { selectedDocType.value = it },
            docNumber = docNumber.value,
            onDocNumberChange = { docNumber.value = it },
            selectedPdfName = selectedPdfName,
            expanded = docTypeExpanded.value,
            onExpandedChange = { docTypeExpanded.value = it },
            onPickPdf = { pdfPickerLauncher.launch(arrayOf("application/pdf")) },
            onUpload = {
                val part = selectedPdfUri?.let { context.createPdfPart(it) }
                if (part == null) viewModel.setFlash(FlashAlertState("Please choose a PDF document"))
                else {
                    // The sheet closes right after the call, without waiting for the result. The
                    // callback's message is later shown through the flash alert.
                    viewModel.uploadDocument(selectedDocType.value, docNumber.value, part) { viewModel.setFlash(FlashAlertState(it)) }
                    showDocUpload.value = false
                }
            },
            submitting = submitting
        )
    }
}

/**
 * The read-only field shows the label for the selected key, or the raw key if it is not in the
 * list. menuAnchor with PrimaryNotEditable lets a tap on the field toggle the menu. Picking an
 * item stores its key and collapses the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.docTypeMenu(
    documentTypes: List<Pair<String, String>>,
    selectedDocType: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onDocTypeChange: (String) -> Unit
) {
    OutlinedTextField(
        value = documentTypes.firstOrNull { it.first == selectedDocType }?.second ?: selectedDocType,
        onValueChange = {},
        readOnly = true,
        label = { Text("Document Type") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
    )
    // Tapping outside the menu collapses it without changing the selected type.
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
        documentTypes.forEach { (key, label) ->
            DropdownMenuItem(text = { Text(label) }, onClick = { onDocTypeChange(key); onExpandedChange(false) })
        }
    }
}

/**
 * The icon shows the action a tap will perform: VisibilityOff while the text is shown, Visibility
 * while it is masked.
 */
@Composable
private fun passwordVisibilityIcon(visible: Boolean) =
    Icon(if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility, if (visible) "Hide password" else "Show password")

/**
 * A freshly picked photo takes priority, then an existing server photo path, then the default
 * prompt.
 */
@Composable
private fun photoButtonLabel(selectedPhotoUri: Uri?, currentPhotoPath: String?) =
    Text(if (selectedPhotoUri != null) "Photo selected" else if (currentPhotoPath != null) "Change Photo" else "Choose Photo")

/**
 * While submitting, the label changes to a progress text; the caller disables the button in that
 * state.
 */
@Composable
private fun uploadPhotoButtonLabel(submitting: Boolean) = Text(if (submitting) "Uploading..." else "Upload Photo")

@Composable
private fun DocumentNumberLabel() = Text("Document Number")

/**
 * Once a PDF is picked, its display name replaces the prompt, so the user can see which file will
 * be uploaded.
 */
@Composable
private fun pdfButtonLabel(selectedPdfName: String?) = Text(selectedPdfName ?: "Choose PDF")

@Composable
private fun uploadPdfButtonLabel(submitting: Boolean) = Text(if (submitting) "Uploading..." else "Upload Document")
