/*
 * Collects a photo and GPS coordinates, and for punch-in a work type, then lets the user confirm a
 * punch-in or punch-out through PunchInViewModel. On first composition the screen asks for
 * location and camera permissions together. The grant callback opens the camera on a fresh
 * FileProvider URI and asks the view model to fetch the location. A finished capture is handed to
 * viewModel.setPhoto, and the step cards, the confirm button and the flash banner are drawn from
 * the view model's state flow. A change of state.isSuccess to true calls onSuccess, and
 * createImageUri supplies each capture target under the app's external pictures directory.
 */
package com.veltevia.staffapp.ui.screens.punchin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veltevia.staffapp.ui.components.DVRCard
import com.veltevia.staffapp.ui.components.FlashAlert
import com.veltevia.staffapp.ui.theme.onPrimary
import com.veltevia.staffapp.ui.theme.primary
import com.veltevia.staffapp.ui.theme.secondary
import java.io.File
import kotlin.math.abs

/**
 * The mode string picks the flow: "out" in any letter case means punch-out, and every other value,
 * including an empty string, means punch-in. The view model is scoped by the default viewModel()
 * owner unless the caller passes one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PunchInScreen(
    mode: String,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    viewModel: PunchInViewModel = viewModel()
) {
    // Each emission of the view model's state recomposes the screen, so every card below re-reads
    // photoUri, latitude, workType, isLoading and flash from this snapshot.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current

    // "OUT" and "Out" also match, while "in", "punchout" or "" all fall back to punch-in texts and
    // show the work-type step.
    val isPunchOut = mode.equals("out", ignoreCase = true)

    val pageTitle = if (isPunchOut) "PUNCH OUT VERIFICATION" else "PUNCH IN VERIFICATION"
    val pageSubtitle = if (isPunchOut) "Capture your photo and current location before punching out" else "Complete your identity and location checks"
    val buttonLabel = if (isPunchOut) "CONFIRM & PUNCH OUT" else "CONFIRM & PUNCH IN"

    // This is the pending camera target. state.photoUri is the photo the view model accepted, and
    // only that one drives the UI. It is saved with the screen, so a capture that returns after the
    // activity was recreated still finds its file.
    var photoUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // TakePicture writes the image into the URI it was launched with and reports only a boolean.
    // On success the pending photoUri is passed to the view model. A cancelled or failed capture
    // changes nothing, so a photo accepted earlier stays shown.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && photoUri != null) viewModel.setPhoto(photoUri!!, context)
    }

    // The two permissions are handled independently, so a user who grants only one still gets that
    // step started. The camera-only request from the photo card also lands here; its result map
    // has no location key, the lookup gives null, and the location fetch is not repeated.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.CAMERA] == true) {
            // Each launch gets a new timestamped file, so a retake never writes over the previous
            // capture; the earlier file stays on disk.
            photoUri = createImageUri(context)
            cameraLauncher.launch(photoUri!!)
        }
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            viewModel.fetchLocation(context)
        }
    }

    // The Unit key makes this run when the screen enters composition and not on later
    // recompositions, so the combined permission prompt appears once per entry.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        )
    }

    // Keyed on isSuccess, so onSuccess fires when the flag turns true and not on every
    // recomposition.
    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) onSuccess()
    }

    // The bar title reads "PUNCH IN" in both modes; the mode-specific heading is pageTitle inside
    // the body.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("PUNCH IN", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.onSurface)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The Box holds the scrolling column plus the flash banner, so the banner can sit over
            // the content at the top instead of scrolling with it.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(pageTitle, color = primary, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(pageSubtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

                // Step 1 — Identity (photo)
                StepHeader(1, "Identity Check")
                // The card branches on state.photoUri, the photo the view model accepted, not on
                // the local pending URI, so a launched but unfinished capture still shows the
                // capture prompt.
                DVRCard {
                    if (state.photoUri != null) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(12.dp)) {
                            Icon(Icons.Default.CheckCircle, null, tint = secondary, modifier = Modifier.size(32.dp))
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text("Photo Captured", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                                // For a URI from createImageUri this is the file name, such as
                                // "punch_<millis>.jpg"; "photo.jpg" appears only when the URI has
                                // no path segment.
                                Text(state.photoUri?.lastPathSegment ?: "photo.jpg", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                            // Retake opens the camera at once with a new file and no permission
                            // check. Until that capture succeeds, the old accepted photo and its
                            // name remain on the card.
                            TextButton(onClick = {
                                photoUri = createImageUri(context)
                                cameraLauncher.launch(photoUri!!)
                            }) {
                                Text("Retake", color = primary, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    } else {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Without the camera permission the camera is asked for first;
                                // granting it opens the camera.
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    photoUri = createImageUri(context)
                                    cameraLauncher.launch(photoUri!!)
                                } else permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
                            }.padding(12.dp)
                        ) {
                            Icon(Icons.Default.PhotoCamera, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text("Capture Photo", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                                Text("Take a clear photo of yourself", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                            Icon(Icons.Default.CameraAlt, null, tint = primary, modifier = Modifier.size(32.dp))
                        }
                    }
                }

                // Step 2 — Location
                StepHeader(2, "Location Check", isVerified = state.latitude != null)
                // Location counts as captured as soon as latitude is non-null. The text below
                // unwraps longitude with !!, so the view model has to set longitude whenever it
                // sets latitude.
                if (state.latitude != null) {
                    DVRCard {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.LocationOn, null, tint = secondary, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Location Captured", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                            }
                            // Four decimals, so 12.345678 shows as "12.3457"; a negative value
                            // shows as its size with S or W. String.format uses the default
                            // locale, so the decimal separator can be a comma.
                            Text("Lat: ${String.format("%.4f", abs(state.latitude!!))}° ${if (state.latitude!! < 0) "S" else "N"}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            // A longitude of -73.98566 becomes abs 73.98566, formatted "73.9857",
                            // with W because the value is below zero; 0.0 is not negative and
                            // shows as E.
                            Text("Lng: ${String.format("%.4f", abs(state.longitude!!))}° ${if (state.longitude!! < 0) "W" else "E"}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                } else {
                    // This card shows whenever latitude is null, including while a fetch is
                    // running or after one failed, not only when permission is missing. Its button
                    // calls fetchLocation directly and does not request the permission from this
                    // screen.
                    DVRCard {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.MyLocation, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Location Permission Required", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                            }
                            Text("Tap GPS below to capture your current location", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            Button(
                                onClick = { viewModel.fetchLocation(context) },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Icon(Icons.Default.GpsFixed, null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("CAPTURE LOCATION")
                            }
                        }
                    }
                }

                // Step 3 — Work type (only for punch-in, not for punch-out)
                if (!isPunchOut) {
                    // Shown only in punch-in mode; in punch-out mode the screen skips from step 2
                    // to the confirm button.
                    StepHeader(3, "Work Type")
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                        // Each key is both the value sent to setWorkType and the value compared
                        // with state.workType. The label is the key with its first letter
                        // uppercased, so "project" shows as "Project", and the when maps it to a
                        // subtitle, with "target" falling to the else branch as "Field work".
                        listOf(
                            "local" to Icons.Default.Home,
                            "project" to Icons.Default.Groups,
                            "target" to Icons.Default.MyLocation
                        ).forEach { (type, icon) ->
                            val isSelected = state.workType == type
                            // A selected tile gets the primary colour, a 2 dp border and a faint
                            // primary tint; the others use outline colours with a 1 dp border. A
                            // workType matching none of the three keys leaves every tile
                            // unselected.
                            val borderColor = if (isSelected) primary else MaterialTheme.colorScheme.outline
                            val bgColor = if (isSelected) primary.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surfaceContainerLow
                            val borderWidth = if (isSelected) 2.dp else 1.dp
                            Surface(
                                modifier = Modifier.weight(1f).clickable { viewModel.setWorkType(type) },
                                shape = RoundedCornerShape(12.dp),
                                color = bgColor,
                                border = BorderStroke(borderWidth, borderColor),
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(12.dp)) {
                                    Icon(icon, null, tint = if (isSelected) primary else MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(20.dp))
                                    Spacer(Modifier.height(4.dp))
                                    Text(type.replaceFirstChar { it.uppercase() }, color = if (isSelected) primary else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal)
                                    Text(
                                        when(type) { "local" -> "Office visit"; "project" -> "Client work"; else -> "Field work" },
                                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))

                // Confirm button
                val canConfirm = !state.isLoading && state.photoUri != null && state.latitude != null && state.longitude != null
                    // The button is enabled only when nothing is loading and a photo plus both
                    // coordinates are present. The work type is not checked here, so punch-in can
                    // be confirmed with whatever workType the state already holds. The same
                    // confirmPunchIn call serves both modes; the mode reaches the view model
                    // through setMode in the effect at the end.
                    Button(
                        onClick = { viewModel.confirmPunchIn(context) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = canConfirm,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = secondary)
                    ) {
                        // The content receives a State from a second collectAsState on the same
                        // flow, not the snapshot value read at the top.
                        PunchInActionButtonContent(buttonLabel, viewModel.state.collectAsState())
                    }
            }
            // Drawn after the column inside the Box, so it overlays the top centre of the content;
            // dismissing it calls clearFlash, which the view model uses to clear state.flash.
            FlashAlert(state.flash, { viewModel.clearFlash() }, Modifier.align(Alignment.TopCenter))
        }
    }

    // Keep punch-out mode in sync
    LaunchedEffect(isPunchOut) { viewModel.setMode(isPunchOut) }
}

/**
 * Draws the step number in a 24 dp primary circle, followed by the title. The isVerified argument
 * does not change what is drawn.
 */
@Composable
private fun StepHeader(number: Int, title: String, isVerified: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Surface(shape = CircleShape, color = primary, modifier = Modifier.size(24.dp)) {
            Box(contentAlignment = Alignment.Center) {
                Text(number.toString(), color = onPrimary, style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * The folder "punch" sits under the app's external pictures directory and is created on first use.
 * The file itself is not created here; the camera app writes into it through the returned content
 * URI. The authority is the package name plus ".fileprovider", and FileProvider rejects it unless
 * a provider with that authority and a path covering this folder is declared. Two calls in the
 * same millisecond produce the same file name.
 */
fun createImageUri(context: Context): Uri {
    val photosDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "punch")
    if (!photosDir.exists()) photosDir.mkdirs()
    val photoFile = File(photosDir, "punch_${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
}
