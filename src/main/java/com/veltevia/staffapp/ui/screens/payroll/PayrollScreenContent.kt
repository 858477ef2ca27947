/*
 * Renders the payroll screen from one PayrollState: a centred spinner while the first load has
 * produced no data, otherwise a tab row, a fixed header and a scrolling body picked by the
 * selected tab index, plus a flash alert placed inside the caller's box. The claim form bottom
 * sheet is decided separately from the loading branch by the showClaimForm flag. Every form field,
 * launcher and receipt URI is state held by the caller and passed straight through to
 * PayrollSheetContent. State is read through payrollStateOf(state) at each use, and changes go
 * through viewModel calls.
 */
package com.veltevia.staffapp.ui.screens.payroll

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veltevia.staffapp.ui.components.DVRCard
import com.veltevia.staffapp.ui.components.FlashAlert
import com.veltevia.staffapp.ui.theme.primary

// Content of the pull-to-refresh box: the payroll tabs, the flash alert and the claim form sheet.
@Composable
internal fun PayrollScreenContent(
    boxScope: BoxScope,
    viewModel: PayrollViewModel,
    claimSheetState: SheetState,
    state: State<PayrollState>,
    downloadAndOpenPdf: () -> Unit,
    showClaimForm: MutableState<Boolean>,
    context: Context,
    expenseDate: MutableState<String>,
    claimAmount: MutableState<String>,
    claimDescription: MutableState<String>,
    receiptLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    claimAmountValue: Double?,
    selectedCategory: MutableState<String>,
    startKm: MutableState<String>,
    endKm: MutableState<String>,
    categoryExpanded: MutableState<Boolean>,
    categories: List<Pair<String, String>>,
    receiptEndLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    receiptUri: MutableState<Uri?>,
    receiptEndUri: MutableState<Uri?>
) {
    // The spinner needs both conditions, so a refresh while data is already present keeps the
    // content visible: isLoading true with non-null data takes the else branch.
    if (payrollStateOf(state).isLoading && payrollStateOf(state).data == null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = primary)
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The same selectedTab value marks the active tab here and picks the body in the when
            // below. PayrollTabsContent returns a composable lambda, which is called at once with
            // ().
            TabRow(
                selectedTabIndex = payrollStateOf(state).selectedTab,
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                tabs = {
                    PayrollTabsContent(viewModel, state)()
                }
            )
            // The header sits outside the scrolling column, so it stays in place while the tab
            // body scrolls.
            Surface(
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
                shadowElevation = 2.dp
            ) {
                PayrollHeaderContent(payrollStateOf(state), viewModel)
            }
            // This column stays at the same place in the composition whatever the tab, so one
            // remembered scroll state is shared by all tabs.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Index 0 shows daily earnings, 1 the payroll data cards and 2 reimbursements. Any
                // other index leaves the body empty.
                when (payrollStateOf(state).selectedTab) {
                    0 -> {
                        DailyEarningTab(payrollStateOf(state))
                    }
                    1 -> {
                        val data = payrollStateOf(state).data
                        // With no payroll data, one empty-state card is shown instead of the
                        // button and detail cards. The history card below is still drawn.
                        if (data == null) {
                            DVRCard(
                                content = {
                                    dvrCardEmptyContent()
                                }
                            )
                        } else {
                            // The PDF button is right-aligned and offered only when data exists.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.Top
                            ) {
                                OutlinedButton(onClick = downloadAndOpenPdf) {
                                    downloadButtonContent()
                                }
                            }
                            // The four cards always appear in this order, each built from the same
                            // data object: net pay, details, ratio bars, notes.
                            DVRCard(
                                content = {
                                    NetPayDetails(data)
                                }
                            )
                            DVRCard(
                                content = {
                                    payrollDetailsCard(data)
                                }
                            )
                            DVRCard(
                                content = {
                                    PayrollRatioBars(data)
                                }
                            )
                            DVRCard(
                                content = {
                                    payrollNotesCard(data)
                                }
                            )
                        }
                        // This sits outside the if/else, so history shows whether or not data is
                        // null.
                        PayrollHistoryCard(payrollStateOf(state).history)
                    }
                    2 -> {
                        ReimbursementTab(payrollStateOf(state))
                    }
                    else -> Unit
                }
            }
        }
        // Drawn after the Column in the same box, so the alert overlays the top of the tabs; it is
        // not shown during the first load.
        // Keyed on viewModel so FlashAlert gets the same callback across recompositions and a new
        // one only when the view model changes.
        val clearFlash = remember(viewModel) { { viewModel.clearFlash() } }
        FlashAlert(
            flashState = payrollStateOf(state).flash,
            onDismiss = clearFlash,
            modifier = boxScope.run { Modifier.align(Alignment.TopCenter) }
        )
    }
    // This is outside the loading branch, so the sheet can be open even while the spinner is
    // shown.
    if (isClaimFormShown(showClaimForm)) {
        // A swipe-down or scrim tap clears the flag, and the sheet leaves the composition on the
        // next recomposition.
        val onDismiss = remember { { setClaimFormShown(showClaimForm, false) } }
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = claimSheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // PayrollSheetContent returns a function that takes the sheet's ColumnScope. It is
            // called with this so the form lays out inside the sheet. It also gets showClaimForm
            // and the view model.
            PayrollSheetContent(
                context,
                expenseDate,
                claimAmount,
                claimDescription,
                receiptLauncher,
                claimAmountValue,
                viewModel,
                selectedCategory,
                startKm,
                endKm,
                categoryExpanded,
                categories,
                state,
                receiptEndLauncher,
                receiptUri,
                receiptEndUri,
                showClaimForm
            )(this)
        }
    }
}
