package com.veltevia.staffapp.ui.screens.profile

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.data.local.TokenManager
import com.veltevia.staffapp.ui.components.DVRCard
import com.veltevia.staffapp.ui.components.StatusChip
import com.veltevia.staffapp.ui.theme.Primary
import com.veltevia.staffapp.utils.ImageUtils
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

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
    // Only the exact status "pending" counts. Any other status, or a missing request, allows
    // editing.
    val hasPendingRequest = data?.editRequest?.status == "pending"
    // These indices must match the order of tabs below and the branches of the floating button's
    // when. Tab 1 (Work) has no action button.
    var selectedTab by remember { mutableIntStateOf(0) } // 0 = Personal, 1 = Work, 2 = Documents, 3 = Security

DisposableEffect(lifecycleOwner, viewModel) {
    // The lambda reads data through its state delegate each time, so it sees the latest value. It
    // refreshes when a profile is already shown and otherwise does a full load.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Refresh when data is already loaded, otherwise load it
            if (data != null) viewModel.refresh()
            else viewModel.loadProfile()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // The observer is removed when the owner or view model changes, or on leaving composition.
    // Otherwise an old observer would keep triggering loads.
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}
    val imageVersionState by RetrofitClient.imageVersion.collectAsStateWithLifecycle()
    val tabs = listOf("Personal", "Work", "Documents", "Security")

    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var nativePlace by remember { mutableStateOf("") }
    var education by remember { mutableStateOf("") }
    var bloodGroup by remember { mutableStateOf("") }
    var panNumber by remember { mutableStateOf("") }
    var uanNumber by remember { mutableStateOf("") }
    var esiNumber by remember { mutableStateOf("") }
    var workLocation by remember { mutableStateOf("") }
    var accountNo by remember { mutableStateOf("") }
    var ifscCode by remember { mutableStateOf("") }
    var bankName by remember { mutableStateOf("") }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var currentPasswordVisible by remember { mutableStateOf(false) }
    var newPasswordVisible by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }
    var selectedDocType by remember { mutableStateOf("aadhaar") }
    var docNumber by remember { mutableStateOf("") }
    var selectedPdfUri by remember { mutableStateOf<Uri?>(null) }
    var selectedPdfName by remember { mutableStateOf<String?>(null) }
    var docTypeExpanded by remember { mutableStateOf(false) }
    var selectedPhotoUri by remember { mutableStateOf<Uri?>(null) }

    // This runs on every new data value. Each field is overwritten with the server value,
    // including text typed but not yet submitted. A null value leaves the fields untouched.
    LaunchedEffect(data) {
        val profile = data ?: return@LaunchedEffect
        name = profile.personal.name
        // Optional server fields become "" so the text fields never hold null.
        phone = profile.personal.phone.orEmpty()
        email = profile.personal.email
        nativePlace = profile.personal.nativePlace.orEmpty()
        education = profile.personal.education.orEmpty()
        bloodGroup = profile.personal.bloodGroup.orEmpty()
        panNumber = profile.personal.panNumber.orEmpty()
        uanNumber = profile.personal.uanNumber.orEmpty()
        esiNumber = profile.personal.esiNumber.orEmpty()
        workLocation = profile.work.workLocation.orEmpty()
        accountNo = profile.bank.accountNo.orEmpty()
        ifscCode = profile.bank.ifscCode.orEmpty()
        bankName = profile.bank.bankName.orEmpty()
    }

    val pdfPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // The display name is looked up once, at pick time, for the button label. Cancelling
            // the picker gives null and keeps the previous choice.
            selectedPdfUri = uri
            selectedPdfName = getDisplayName(context, uri)
        }
    }

    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // A cancelled pick leaves any earlier selection in place.
            selectedPhotoUri = uri
        }
    }

    var showEditForm by remember { mutableStateOf(false) }
var showDocUpload by remember { mutableStateOf(false) }
var showPasswordForm by remember { mutableStateOf(false) }

// With skipPartiallyExpanded, each sheet opens fully expanded instead of stopping halfway.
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
                            tokenManager.clearToken()
                            // Navigation happens only after clearToken returns, so the next screen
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
        0 -> FloatingActionButton(
            onClick = { showEditForm = true },
            shape = CircleShape,
            containerColor = Primary,
            contentColor = androidx.compose.ui.graphics.Color.White
        ) { Icon(Icons.Default.Edit, contentDescription = "Edit") }
        2 -> FloatingActionButton(
            onClick = { showDocUpload = true },
            shape = CircleShape,
            containerColor = Primary,
            contentColor = androidx.compose.ui.graphics.Color.White
        ) { Icon(Icons.Default.Upload, contentDescription = "Upload") }
        3 -> FloatingActionButton(
            onClick = { showPasswordForm = true },
            shape = CircleShape,
            containerColor = Primary,
            contentColor = androidx.compose.ui.graphics.Color.White
        ) { Icon(Icons.Default.Lock, contentDescription = "Change Password") }
    }
}
    ) { padding ->
        Box(modifier = Modifier
    .fillMaxSize()
    .padding(padding)) {
    // This is separate from loading, so the pull indicator shows only for refreshes and not for
    // the first load.
    val refreshing by viewModel.refreshing.collectAsState()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier.fillMaxSize()
    ) {
        profileContent(viewModel, loading, data, selectedPhotoUri, imageVersionState, selectedTab, tabs, hasPendingRequest, flash)
    }

    if (showEditForm) {
        ModalBottomSheet(
            onDismissRequest = { showEditForm = false },
            sheetState = editSheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            editProfileSheet(hasPendingRequest, photoPickerLauncher, viewModel, context, selectedPhotoUri, data, submitting, name, phone, email, nativePlace, education, bloodGroup, panNumber, uanNumber, esiNumber, accountNo, ifscCode, bankName, showEditForm)
        }
    }

    if (showDocUpload) {
        ModalBottomSheet(
            onDismissRequest = { showDocUpload = false },
            sheetState = docSheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            documentSheet(pdfPickerLauncher, viewModel, context, selectedDocType, docNumber, selectedPdfName, docTypeExpanded, selectedPdfUri, showDocUpload, submitting)
        }
    }

    if (showPasswordForm) {
        ModalBottomSheet(
            onDismissRequest = { showPasswordForm = false },
            sheetState = passwordSheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            passwordSheet(viewModel, currentPassword, currentPasswordVisible, newPassword, newPasswordVisible, confirmPassword, confirmPasswordVisible, submitting, showPasswordForm)
        }
    }
}
    }
}

@Composable
private fun EditableField(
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

@Composable
private fun PasswordEditableField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    visible: Boolean,
    onVisibleChange: (Boolean) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { onVisibleChange(!visible) }) {
                passwordVisibilityIcon(visible)
            }
        },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true
    )
}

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

@Composable
private fun PhotoUploadCard(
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
        // The wording differs because photo upload does not depend on hasPendingRequest, while the
        // profile edit form does.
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
    // The first value of each pair is the key kept in selectedDocType and sent with the upload.
    // The second is only the label shown. The default "aadhaar" must stay one of these keys.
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
                // Blank numbers are hidden like null ones, so no bare "No: " line appears.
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

private fun Context.createPdfPart(uri: Uri): MultipartBody.Part? {
    // If the resolver returns no stream, there is nothing to send, so callers get null instead of
    // an empty part.
    val input = contentResolver.openInputStream(uri) ?: return null
    val fileName = getDisplayName(this, uri) ?: "document.pdf"
    // File(...).name keeps only the last path segment, so a display name such as "a/b/x.pdf"
    // becomes "x.pdf" and the copy stays directly inside cacheDir. An empty name, "." or ".."
    // would not name a file there, so each falls back to "document.pdf".
    val localName = File(fileName).name.takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "document.pdf"
    // Two picks with the same display name map to the same cache file, so the later copy
    // overwrites the earlier one.
    val tempFile = File(cacheDir, localName)
    // Both streams are closed by use even if copyTo throws. The whole PDF is copied before the
    // request body is built, because asRequestBody reads from the file, not from the content URI.
    input.use { stream -> FileOutputStream(tempFile).use { output -> stream.copyTo(output) } }
    val body = tempFile.asRequestBody("application/pdf".toMediaType())
    // The multipart filename is the unmodified display name. Only the local cache copy uses the
    // stripped name.
    return MultipartBody.Part.createFormData("document", fileName, body)
}

private fun Context.createImagePart(uri: Uri, fieldName: String): MultipartBody.Part? {
    // The image is scaled to fit within 1024×1024 and re-encoded at quality 80. A null result
    // means it could not be read or compressed, and no part is built.
    val compressed = ImageUtils.compressImage(
        context = this,
        uri = uri,
        maxWidth = 1024,
        maxHeight = 1024,
        quality = 80
    ) ?: return null

    val requestFile = compressed.asRequestBody("image/jpeg".toMediaType())
    // The part is named after the compressed file, not the picked one, which matches the
    // image/jpeg type above.
    return MultipartBody.Part.createFormData(fieldName, compressed.name, requestFile)
}

private fun getDisplayName(context: Context, uri: Uri): String? {
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // getColumnIndex returns -1 when the provider has no DISPLAY_NAME column, and moveToFirst
        // is false on an empty cursor. Either case falls through to the URI's last path segment,
        // which may itself be null.
        if (index >= 0 && cursor.moveToFirst()) return cursor.getString(index)
    }
    return uri.lastPathSegment
}

private fun String.toProfilePhotoUrl(version: Long): String {
    // Absolute URLs are used as they are. Relative paths are joined to the web base with their
    // leading slashes trimmed, so "/uploads/p.jpg" and "uploads/p.jpg" give the same result.
    val full = if (startsWith("http://") || startsWith("https://")) this else RetrofitClient.getBaseWebUrl() + trimStart('/')
    // The version query changes the URL whenever imageVersion changes, so image loaders fetch the
    // new photo instead of a cached one. For example, version 3 gives "...p.jpg?v=3".
    return "$full?v=$version"
}
