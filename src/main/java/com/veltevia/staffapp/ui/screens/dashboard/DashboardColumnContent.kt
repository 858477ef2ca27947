/*
 * Renders the today section of a staff dashboard card. It shows a header with the date and time,
 * the recorded punch-in and punch-out times with their locations, a status label, hours worked, an
 * overtime row and a full-width punch button. All values come from one State<DashboardState>
 * holder read during composition, and the only outputs are the two callbacks given to the
 * constructor. The punchStatus string drives both the status row and the button, so the two agree
 * for the same state. Nothing here writes the state, so the button changes only once the holder
 * carries a new DashboardState.
 */
package com.veltevia.staffapp.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.veltevia.staffapp.ui.components.formatToHHMM
import com.veltevia.staffapp.ui.theme.Primary
import com.veltevia.staffapp.ui.theme.Secondary
import com.veltevia.staffapp.ui.theme.StatusPresent

/**
 * This class draws the status card's content through its invoke operator, so a ColumnScope
 * content block calls it as content(this). It reads state.value during composition, so a
 * new DashboardState recomposes it.
 */
class DashboardColumnContent(
    private val onPunchOut: () -> Unit,
    private val onPunchIn: () -> Unit,
    private val state: State<DashboardState>,
) {
    /**
     * Emits its children straight into the caller's column, so the order of the calls below is the
     * vertical order on screen. The accent bar's offset moves only where it is drawn, 16dp up, and
     * it still takes its 3dp of height at its own place in the column.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Accent bar above the header
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .offset(y = (-16).dp)
                .background(Primary),
        )

        // Operational Status Header
        Text(
            text = "Operational Status",
            style = MaterialTheme.typography.headlineSmall,
        )
        // Date and time both come from today. If data or today is null, both sides become empty
        // strings and only the bullet separator is shown.
        Text(
            text = "${state.value.data?.today?.formattedDate ?: ""} • ${state.value.data?.today?.time ?: ""}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(12.dp))

        // Check-in / Check-out info
        state.value.data?.today?.let { today ->
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The punch-in block appears only when checkInTime is non-null. Its location is
                // nested inside, so a location recorded without a time is never shown.
                today.checkInTime?.let { checkIn ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.AutoMirrored.Filled.Login,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = StatusPresent
                            )
                            // The 20dp icon plus this 8dp gap make 28dp, which is the start
                            // padding of the location line below, so the location lines up under
                            // the label text.
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "Punch In: ",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                text = checkIn,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // This second line is optional; with no location only the time row
                        // remains.
                        today.checkInLocation?.let { loc ->
                            Text(
                                text = loc,
                                modifier = Modifier.padding(start = 28.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // Same layout as punch-in but independent of it: a checkout time shows even when
                // checkInTime is null, and the icon tint is Primary instead of StatusPresent.
                today.checkOutTime?.let { checkout ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.AutoMirrored.Filled.Logout,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Primary
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "Punch Out: ",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                text = checkout,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Indented by the same 28dp as the check-in location, so both blocks
                        // align.
                        today.checkOutLocation?.let { loc ->
                            Text(
                                text = loc,
                                modifier = Modifier.padding(start = 28.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }

                // Status
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(
                        Icons.Filled.Schedule,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "Status: ",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Only the two exact strings are recognised; any other value reads as "Not
                    // In".
                    val statusLabel = when (today.punchStatus) {
                        "punched_in" -> "Punched In"
                        "punched_out" -> "Punched Out"
                        else -> "Not In"
                    }
                    // The colour uses the same two keys as the label above. Adding a status means
                    // updating both when blocks so that text and colour stay paired.
                    Text(
                        text = statusLabel,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = when (today.punchStatus) {
                            "punched_in" -> StatusPresent
                            "punched_out" -> Primary
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }

                // Today's hours
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(
                        Icons.Filled.Timer,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "Today's Hours: ",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // hoursToday goes to formatToHHMM as it is. This row shows even when the value
                    // is zero, unlike the overtime row.
                    Text(
                        text = formatToHHMM(today.hoursToday),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                
                // OT Hours
                if (today.otHours > 0.0) {
                    // Shown only for a strictly positive otHours, so 0.0 or a negative value hides
                    // the whole row.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Icon(
                            Icons.Filled.AddCircle,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color(0xFF4CAF50),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "OT Hours: ",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // This green literal matches the icon tint above, so both must change
                        // together.
                        Text(
                            text = formatToHHMM(today.otHours),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF4CAF50),
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // Big Punch In / Punch Out button
        val punchStatus = state.value.data?.today?.punchStatus ?: "not_in"
        // When data or today is null, punchStatus falls back to "not_in". Both flags are then
        // false, so the button reads "PUNCH IN" and stays enabled unless an action is loading.
        val isPunchedIn = punchStatus == "punched_in"
        // These use exact string matches like the status row. Any unknown status therefore gives
        // two false flags and falls through to the punch-in branch.
        val isPunchedOut = punchStatus == "punched_out"
        
        // Comparing with true treats both false and null as not on leave.
        val isOnLeave = state.value.data?.today?.onApprovedLeave == true
        
        // Leave is checked first, so it overrides both punch states. A day that is on leave and
        // punched_in reads "ON APPROVED LEAVE", not "PUNCH OUT".
        val buttonText = when {
            isOnLeave -> "ON APPROVED LEAVE"
            isPunchedIn -> "PUNCH OUT"
            isPunchedOut -> "PUNCHED OUT"
            else -> "PUNCH IN"
        }
        
        // Follows the same order as buttonText. Leave uses the outline colour at half alpha, which
        // sets it apart from the full outline used for punched out.
        val buttonColor = when {
            isOnLeave -> MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
            isPunchedIn -> Primary
            isPunchedOut -> MaterialTheme.colorScheme.outline
            else -> Secondary
        }

        // enabled is true only while no action is loading and the user is neither punched out nor
        // on leave. For example, punched_in with isActionLoading false gives an enabled button,
        // and a tap calls onPunchOut. Once isActionLoading turns true, the same button is
        // disabled, which blocks a second tap until loading ends.
        Button(
            onClick = {
                when {
                    // Unlike the label, punched-in is tested before leave here. A day that is both
                    // is still blocked, because enabled is false whenever isOnLeave is true.
                    isPunchedIn -> onPunchOut()
                    // These states also disable the button, so Button does not call onClick for
                    // them and this branch does nothing.
                    isPunchedOut || isOnLeave -> {}
                    else -> onPunchIn()
                }
            },
            enabled = !state.value.isActionLoading && !isPunchedOut && !isOnLeave,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = buttonColor,
            ),
        ) {
           // The flags and label are computed once above and passed down, so the button's inner
           // content follows the same decision as its colour and enabled state. The same state
           // holder is passed along as well.
           DashboardActionContent(isOnLeave = isOnLeave, isPunchedIn = isPunchedIn, isPunchedOut = isPunchedOut, buttonText = buttonText, state = state)
        }
    }
}
