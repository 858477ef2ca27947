/*
 * Lets staff view loans and advances and request either through a bottom sheet. LoanScreen keeps
 * the form inputs in remembered state, parses the amounts and tenure, works out an EMI preview and
 * bundles all of it into LoanBottomSheetContent, which the modal sheet shows while showForm is
 * true. The list body comes from LoanScreenPullToRefreshContent. Three kinds of flash alert are
 * stacked at the top. The smaller composables (tabs, month bar, stat tiles, advance history
 * entries, EMI preview and submit-button content) take the State object itself, so each one reads
 * .value where it is composed.
 */
package com.veltevia.staffapp.ui.screens.loan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veltevia.staffapp.data.api.AdvanceItem
import com.veltevia.staffapp.ui.components.FlashAlert
import com.veltevia.staffapp.ui.components.FlashAlertState
import com.veltevia.staffapp.ui.components.FlashAlertType
import com.veltevia.staffapp.ui.components.StatusChip
import com.veltevia.staffapp.ui.components.formatINR
import com.veltevia.staffapp.ui.theme.primary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Loans (tab 0) and advances (tab 1); the button at the bottom opens the request sheet of the shown tab. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoanScreen(onNavigate: (String) -> Unit, onBack: () -> Unit, viewModel: LoanViewModel = viewModel()) {
    // The State is kept as an object rather than delegated, so it can be handed to the helpers and
    // the sheet, which read .value themselves.
    val state = viewModel.state.collectAsState()
    // These values live in remember, not rememberSaveable, so they last across recompositions but
    // are reset when the activity is recreated.
    val showForm = remember { mutableStateOf(false) }
    val amountInput = remember { mutableStateOf("") }
    val tenureInput = remember { mutableStateOf("") }
    // "Personal", the first purpose, is the default selection.
    val purposes = remember { listOf("Personal", "Medical", "Education", "Home Repair", "Vehicle", "Emergency", "Other") }
    val purpose = remember { mutableStateOf(purposes.first()) }
    val purposeExpanded = remember { mutableStateOf(false) }
    val advanceAmountInput = remember { mutableStateOf("") }
    val advanceReason = remember { mutableStateOf("") }
    // The deduction month is sent as yyyy-MM: this month and the next two.
    val deductionMonths = remember {
        // The list is built once on first composition, so a screen left open across a month end
        // keeps the old three months.
        val cal = Calendar.getInstance()
        // Each entry formats cal before adding a month, so a November start gives this November,
        // December and next year's January, with Calendar carrying the year over. Locale.ROOT
        // keeps the sent text in plain digits.
        List(3) { SimpleDateFormat("yyyy-MM", Locale.ROOT).format(cal.time).also { cal.add(Calendar.MONTH, 1) } }
    }
    // The current month is the default deduction month.
    val deductionMonth = remember { mutableStateOf(deductionMonths.first()) }
    val deductionMonthExpanded = remember { mutableStateOf(false) }
    // Blank or non-numeric input such as "12k" parses to null, which turns the EMI off.
    val amount = amountInput.value.toDoubleOrNull()
    // With amount 60000 and tenure 12 the EMI is formatINR(5000.0). An amount or tenure of 0, or
    // either one blank, gives "-".
    val tenure = tenureInput.value.toIntOrNull()
    // No interest is charged, so the EMI is the amount spread over the tenure.
    val emi = if (amount != null && amount > 0 && tenure != null && tenure > 0) formatINR(amount / tenure) else "-"
    // The bundle is rebuilt on every recomposition, so the sheet always gets the latest inputs,
    // the parsed advance amount (null if it is not numeric) and the EMI text.
    val sheet = LoanBottomSheetContent(
        amountInput, amount, tenure, viewModel, purpose, advanceAmountInput, advanceReason,
        advanceAmountInput.value.toDoubleOrNull(), deductionMonth, state, purposeExpanded, purposes,
        tenureInput, emi, showForm, deductionMonthExpanded, deductionMonths,
    )

    // The floating button's label follows selectedTab, reading "Request Loan" for 0 and "Request
    // Advance" for any other value. Tapping it only sets showForm.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Loans & Advances", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") } },
                actions = {
                    IconButton(onClick = { onNavigate("notifications") }) {
                        // The unread count is read inside the actions lambda, and the badge shows
                        // only above zero.
                        val unread = state.value.unreadNotificationCount
                        BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                            Icon(Icons.Default.Notifications, contentDescription = "Notifications")
                        }
                    }
                    IconButton(onClick = { onNavigate("profile") }) { Icon(Icons.Default.Person, contentDescription = "Profile") }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showForm.value = true },
                icon = { Icon(Icons.Default.Add, null) },
                text = { Text(if (state.value.selectedTab == 0) "Request Loan" else "Request Advance") },
                containerColor = primary, contentColor = Color.White,
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Pulling calls viewModel.refresh(), and the indicator follows isRefreshing.
            PullToRefreshBox(isRefreshing = state.value.isRefreshing, onRefresh = { viewModel.refresh() }, modifier = Modifier.fillMaxSize()) {
                LoanScreenPullToRefreshContent(state, viewModel)
            }
            // Up to three alerts stack at the top centre: the general flash, the loan success and
            // the advance success. Each one is cleared by its own view-model call.
            Column(Modifier.align(Alignment.TopCenter)) {
                FlashAlert(state.value.flashAlert, onDismiss = { viewModel.clearFlash() })
                // A non-null request message is shown as a SUCCESS alert wrapping that text.
                state.value.loanRequestMessage?.let {
                    FlashAlert(FlashAlertState(it, FlashAlertType.SUCCESS), onDismiss = { viewModel.clearLoanMessage() })
                }
                state.value.advanceRequestMessage?.let {
                    FlashAlert(FlashAlertState(it, FlashAlertType.SUCCESS), onDismiss = { viewModel.clearAdvanceMessage() })
                }
            }
        }
        // The sheet state is remembered inside this if, so each opening starts fresh.
        // skipPartiallyExpanded opens the sheet fully, and dismissing it resets showForm.
        if (showForm.value) {
            ModalBottomSheet(onDismissRequest = { showForm.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) { with(sheet) { Content() } }
        }
    }
}

/**
 * Index 0 is "Loans" and 1 is "Advances". The tapped index goes to setTab, and a tab is selected
 * when it equals selectedTab.
 */
@Composable
internal fun LoanTabs(viewModel: LoanViewModel, state: State<LoanScreenState>) {
    listOf("Loans", "Advances").forEachIndexed { i, title ->
        Tab(selected = state.value.selectedTab == i, onClick = { viewModel.setTab(i) }, text = { Text(title) })
    }
}

/** The month the loan and advance lists are asked for, with a step back and forth. */
@Composable
internal fun LoanActionsBar(viewModel: LoanViewModel, state: State<LoanScreenState>) {
    // Calendar months start at 0 while state.month starts at 1, so month 3 becomes index 2
    // (March). The day is pinned to 1.
    val cal = Calendar.getInstance().apply { set(state.value.year, state.value.month - 1, 1) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The arrows pass a step of -1 or +1 to changeMonth.
        IconButton(onClick = { viewModel.changeMonth(-1) }) { Icon(Icons.Default.ChevronLeft, contentDescription = "Previous month") }
        // The label uses the device locale for display, unlike the ROOT-formatted deduction months
        // that are sent.
        Text(
            SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(cal.time),
            Modifier.weight(1f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        IconButton(onClick = { viewModel.changeMonth(1) }) { Icon(Icons.Default.ChevronRight, contentDescription = "Next month") }
    }
}

/**
 * The background is the same colour at 12% alpha, with the value in full colour above the label.
 */
@Composable
internal fun StatCard(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.12f)) {
        Column(Modifier.padding(12.dp)) {
            Text(value, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The value sits above its label, both centred horizontally.
 */
@Composable
internal fun MiniStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The ColumnScope receiver means this can only be called inside a Column. It emits two texts.
 */
@Composable
internal fun ColumnScope.NoActiveLoansContent() {
    Text("No active loans", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Text("Loans you take appear here with their EMIs.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * The reason line appears only when reason is non-null, and a missing deduction month reads "-",
 * giving for example "date · Deduction: - · Recovery: status".
 */
@Composable
internal fun ColumnScope.AdvanceHistoryItemContent(item: AdvanceItem) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(formatINR(item.amount), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        StatusChip(item.approvalStatus)
    }
    item.reason?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    Text(
        "${item.date} · Deduction: ${item.deductionMonth ?: "-"} · Recovery: ${item.recoveryStatus}",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * The preview string is shown as it is passed in, so invalid inputs show "-".
 */
@Composable
internal fun EmiPreview(emiPreview: String) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Monthly EMI", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(emiPreview, color = primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * While isRequestingLoan is true, a 20 dp white spinner sized to fit the button replaces the
 * label.
 */
@Composable
internal fun SubmitLoanButtonContent(loanState: State<LoanScreenState>) {
    if (loanState.value.isRequestingLoan) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    else Text("Submit Loan Request")
}

/**
 * While isRequestingAdvance is true, a 20 dp white spinner replaces the label, as in the loan
 * button.
 */
@Composable
internal fun SubmitAdvanceButtonContent(loanState: State<LoanScreenState>) {
    if (loanState.value.isRequestingAdvance) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    else Text("Submit Advance Request")
}
