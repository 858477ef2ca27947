/*
 * Draws the loan screen body inside a pull-to-refresh box from one LoanScreenState snapshot, and
 * hands the view model to the tab row and actions bar children. While loading with neither loan
 * nor advance data present, it shows only a centered spinner; once either has arrived, later
 * reloads keep the content on screen. Below the tabs and actions bar, a scrolling column shows the
 * loan tab for index 0 and the advance tab for any other index. The loan tab shows summary stats
 * and then active, pending, closed and rejected cards, which all share one map of expanded flags
 * keyed by loan id.
 */
package com.veltevia.staffapp.ui.screens.loan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veltevia.staffapp.ui.components.DVRCard
import com.veltevia.staffapp.ui.components.SectionHeader
import com.veltevia.staffapp.ui.components.formatINR
import com.veltevia.staffapp.ui.theme.primary
import com.veltevia.staffapp.ui.theme.statusLate
import com.veltevia.staffapp.ui.theme.statusPresent

@Composable
internal fun BoxScope.LoanScreenPullToRefreshContent(
  state: State<LoanScreenState>,
  viewModel: LoanViewModel,
) {
  // The spinner needs all three conditions, so a refresh that starts while loanData already holds
  // data leaves the tabs and cards in place.
  if (state.value.isLoading && state.value.loanData == null && state.value.advanceData == null) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      CircularProgressIndicator(color = primary)
    }
  } else {
    Column(modifier = Modifier.fillMaxSize()) {
      TabRow(
        selectedTabIndex = state.value.selectedTab,
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
      ) {
        LoanTabs(viewModel = viewModel, state = state)
      }
      Surface(
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
      ) {
        LoanActionsBar(viewModel = viewModel, state = state)
      }
      Column(
        modifier = Modifier
          .fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // The expanded-state map is remembered inside this branch, so switching to the advance tab
        // drops it, and every loan card is collapsed again on return.
        if (state.value.selectedTab == 0) {
          val activeLoans = state.value.loanData?.activeLoans ?: emptyList()
          // Totals cover active loans only; with no loan data the list is empty and both sums are
          // zero.
          val totalOutstanding = activeLoans.sumOf { it.outstanding }
          val totalEmi = activeLoans.sumOf { it.monthlyEmi }
          val activeCount = activeLoans.size

          Row(
            modifier = Modifier
              .fillMaxWidth()
              .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
          ) {
            // Each card gets weight 1f, so the three share the row width equally.
            StatCard("Outstanding", formatINR(totalOutstanding), statusLate, Modifier.weight(1f))
            StatCard("EMI Total", formatINR(totalEmi), primary, Modifier.weight(1f))
            StatCard("Active", activeCount.toString(), statusPresent, Modifier.weight(1f))
          }

          // Expanded/collapsed state of each loan card, keyed by loan id
          val expandedStates = remember { mutableStateMapOf<Int, Boolean>() }

          if (activeLoans.isNotEmpty()) {
            // The label changes with the count, for example one loan gives "Active Loan (1)" and
            // three give "Active Loans (3)".
            SectionHeader(
              if (activeLoans.size > 1) "Active Loans (${activeLoans.size})"
              else "Active Loan (${activeLoans.size})"
            )
            activeLoans.forEach { loan ->
              val expanded = expandedStates[loan.id] ?: false
              // A missing id reads as collapsed. The click writes the negation of the value read
              // in this composition, and that map write triggers the recomposition that redraws
              // the card.
              DVRCard(modifier = Modifier.clickable { expandedStates[loan.id] = !expanded }) {
                ActiveLoanCardContent(isExpanded = expanded, loan = loan, state = state)
              }
              Spacer(modifier = Modifier.height(12.dp))
            }
          } else {
            DVRCard {
              NoActiveLoansContent()
            }
          }

          val pendingLoans = state.value.loanData?.pendingLoans
          // This header has no singular form, so a single request still reads "Pending Loan
          // Requests (1)".
          if (!pendingLoans.isNullOrEmpty()) {
            SectionHeader("Pending Loan Requests (${pendingLoans.size})")
            pendingLoans.forEach { loan ->
              val expanded = expandedStates[loan.id] ?: false
              // Pending cards toggle through the same map as the other sections, so a loan id
              // present in two lists shares one expanded flag.
              DVRCard(modifier = Modifier.clickable { expandedStates[loan.id] = !expanded }) {
                PendingLoanCardContent(isExpanded = expanded, loan = loan, state = state)
              }
              Spacer(modifier = Modifier.height(8.dp))
            }
          }

          val pastLoans = state.value.loanData?.pastLoans ?: emptyList()
          // Status is lowercased before matching, so "Closed" and "CLOSED" both count; past loans
          // with any other status appear in neither section.
          val closedLoans = pastLoans.filter { it.status.lowercase() == "closed" }
          val rejectedLoans = pastLoans.filter { it.status.lowercase() == "rejected" }

          if (closedLoans.isNotEmpty()) {
            SectionHeader(
              if (closedLoans.size > 1) "Closed Loans (${closedLoans.size})"
              else "Closed Loan (${closedLoans.size})"
            )
            closedLoans.forEach { loan ->
              val expanded = expandedStates[loan.id] ?: false
              DVRCard(modifier = Modifier.clickable { expandedStates[loan.id] = !expanded }) {
                ClosedLoanCardContent(isExpanded = expanded, loan = loan, loanState = state)
              }
              Spacer(modifier = Modifier.height(8.dp))
            }
          }

          // This section follows the same singular/plural and toggle pattern as the closed loans
          // above it.
          if (rejectedLoans.isNotEmpty()) {
            SectionHeader(
              if (rejectedLoans.size > 1) "Rejected Loans (${rejectedLoans.size})"
              else "Rejected Loan (${rejectedLoans.size})"
            )
            rejectedLoans.forEach { loan ->
              val expanded = expandedStates[loan.id] ?: false
              DVRCard(modifier = Modifier.clickable { expandedStates[loan.id] = !expanded }) {
                RejectedLoanCardContent(isExpanded = expanded, loan = loan, state = state)
              }
              Spacer(modifier = Modifier.height(8.dp))
            }
          }
        } else {
          val eligibility = state.value.advanceData?.eligibility
          // When eligibility is absent the card is left out and the history section follows
          // directly.
          if (eligibility != null) {
            DVRCard {
              EligibilityCardContent(elig = eligibility)
            }
          }

          val history = state.value.advanceData?.history ?: emptyList()
          // The header is shown even without history, reading "Advance History (0)".
          SectionHeader("Advance History (${history.size})")

          // This iterates the nullable list directly, so null advance data or null history draws
          // no cards below the header.
          state.value.advanceData?.history?.forEach { item ->
            DVRCard {
              AdvanceHistoryItemContent(item = item)
            }
          }
        }
      }
    }
  }
}
