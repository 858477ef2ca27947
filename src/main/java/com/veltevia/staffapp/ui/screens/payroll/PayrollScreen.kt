/*
 * Builds the payroll screen's scaffold: a top bar with back and a notifications badge, a floating
 * button that opens the claim form on the reimbursements tab, and a pull-to-refresh area whose
 * content PayrollScreenContent draws. All claim-form inputs, both receipt picks and the sheet's
 * open flag are held here with remember and passed down as MutableState, so they outlive the sheet
 * closing and reopening while the screen stays composed. PayrollViewModel's state is collected
 * once and passed on as State, so children read its current value. The payslip button runs
 * downloadAndOpenPdf in this composable's coroutine scope.
 */
package com.veltevia.staffapp.ui.screens.payroll

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.ui.components.FlashAlert
import com.veltevia.staffapp.ui.components.FlashAlertState
import com.veltevia.staffapp.ui.components.FlashAlertType
import com.veltevia.staffapp.ui.theme.Primary
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Claim categories as (value sent to the server, label). The two driving ones open the km readings. */
private val claimCategories = listOf(
    "travel" to "Travel",
    "food" to "Food",
    "driving_allowance" to "Driving Allowance (Service)",
    "driving_allowance_load" to "Driving Allowance (Load Vehicle)",
    "other" to "Other",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayrollScreen(
    onNavigate: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: PayrollViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State rather than delegated, so PayrollScreenContent can read the current value
    // itself through payrollStateOf.
    val state = viewModel.state.collectAsState()
    // skipPartiallyExpanded opens the claim sheet straight to full height.
    val claimSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // These slots use remember, not rememberSaveable. Closing the sheet keeps what was typed, but
    // recreating the activity clears it.
    val showClaimForm = remember { mutableStateOf(false) }
    val expenseDate = remember { mutableStateOf("") }
    val claimAmount = remember { mutableStateOf("") }
    val claimDescription = remember { mutableStateOf("") }
    val selectedCategory = remember { mutableStateOf("") }
    val startKm = remember { mutableStateOf("") }
    val endKm = remember { mutableStateOf("") }
    val categoryExpanded = remember { mutableStateOf(false) }
    val receiptUri = remember { mutableStateOf<Uri?>(null) }
    val receiptEndUri = remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick leaves the earlier choice in place.
    val receiptLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) receiptUri.value = uri
    }
    // Each receipt picker writes only its own slot, so picking the end receipt leaves the first
    // one untouched.
    val receiptEndLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) receiptEndUri.value = uri
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Payroll", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.primary)
                    }
                },
                actions = {
                    IconButton(onClick = { onNavigate("notifications") }) {
                        // The badge is drawn only for a positive count, e.g. 3 shows "3" and 0
                        // shows no badge.
                        val unread = state.value.unreadCount
                        BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                            Icon(Icons.Default.Notifications, contentDescription = "Notifications")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            )
        },
        floatingActionButton = {
            // Claims are filed from the reimbursements tab only.
            if (state.value.selectedTab == 2) {
                // The button only sets the flag; the sheet itself is composed inside
                // PayrollScreenContent while the flag is true.
                FloatingActionButton(
                    onClick = { setClaimFormShown(showClaimForm, true) },
                    shape = CircleShape,
                    containerColor = Primary,
                    contentColor = Color.White
                ) { Icon(Icons.Default.Add, contentDescription = "New Claim") }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Pull-to-refresh reacts to isRefreshing, which is separate from isLoading, the flag
            // behind the full-screen spinner in the content.
            PullToRefreshBox(
                isRefreshing = state.value.isRefreshing,
                onRefresh = { viewModel.refresh() },
                modifier = Modifier.fillMaxSize()
            ) {
                // boxScope passes this PullToRefreshBox's scope so the content can align its alert
                // to the top centre. claimAmountValue is reparsed on each recomposition, so "12.5"
                // gives 12.5 while "" or "12,5" gives null.
                PayrollScreenContent(
                    boxScope = this,
                    viewModel = viewModel,
                    claimSheetState = claimSheetState,
                    state = state,
                    downloadAndOpenPdf = { scope.launch { downloadAndOpenPdf(context, state.value) } },
                    showClaimForm = showClaimForm,
                    context = context,
                    expenseDate = expenseDate,
                    claimAmount = claimAmount,
                    claimDescription = claimDescription,
                    receiptLauncher = receiptLauncher,
                    claimAmountValue = claimAmount.value.toDoubleOrNull(),
                    selectedCategory = selectedCategory,
                    startKm = startKm,
                    endKm = endKm,
                    categoryExpanded = categoryExpanded,
                    categories = claimCategories,
                    receiptEndLauncher = receiptEndLauncher,
                    receiptUri = receiptUri,
                    receiptEndUri = receiptEndUri
                )
            }
            // The submitted claim's message, kept by the view model across the reload.
            FlashAlert(
                flashState = state.value.claimMessage?.let { FlashAlertState(it, FlashAlertType.SUCCESS) },
                onDismiss = { viewModel.clearClaimMessage() },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Reading value during composition subscribes the calling composable, so it recomposes whenever
 * PayrollState changes.
 */
internal fun payrollStateOf(state: State<PayrollState>): PayrollState = state.value

internal fun isClaimFormShown(showClaimForm: MutableState<Boolean>): Boolean = showClaimForm.value

/**
 * Writing the flag makes PayrollScreenContent add or remove the claim sheet on the next
 * recomposition.
 */
internal fun setClaimFormShown(showClaimForm: MutableState<Boolean>, shown: Boolean) {
    showClaimForm.value = shown
}

/**
 * Fetches the payslip PDF of the shown month and period with the session's token, keeps it in the
 * cache folder and hands it to a PDF viewer through the FileProvider.
 */
private suspend fun downloadAndOpenPdf(context: Context, s: PayrollState) {
    try {
        // The request and the file write run on Dispatchers.IO. The activity start below runs back
        // on the launching scope, the screen's composition scope.
        val file = withContext(Dispatchers.IO) {
            // Month, year and period are put into the query as they are, and baseUrl is joined
            // with no separator, so it must end in a slash.
            val url = "${RetrofitClient.baseUrl}payroll/payslip?month=${s.month}&year=${s.year}&period=${s.period}"
            // The response is closed by use on every path, including the throw for a non-success
            // code.
            RetrofitClient.httpClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("Payslip download failed (${resp.code})")
                // The name carries year, month and period, so each payslip gets its own cache file
                // and fetching the same one again overwrites it.
                File(context.cacheDir, "payslip_${s.year}_${s.month}_${s.period}.pdf").apply {
                    outputStream().use { resp.body!!.byteStream().copyTo(it) }
                }
            }
        }
        // getUriForFile throws if the cache folder is not among the provider's configured paths,
        // and the catch below turns that into a toast.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // The read-permission flag lets the viewer app open the content URI without access to the
        // app's own files.
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    } catch (e: Exception) {
        // Covers a failed download and a phone without a PDF viewer.
        Toast.makeText(context, e.message ?: "Could not open the payslip", Toast.LENGTH_LONG).show()
    }
}
