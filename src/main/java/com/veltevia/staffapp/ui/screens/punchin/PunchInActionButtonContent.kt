/*
 * Renders the inside of a punch-in action button from a PunchInState held in a Compose State: a
 * spinner while loading, otherwise an icon, a gap and a label. The icon and label change together
 * based on whether both coordinates are known.
 */
package com.veltevia.staffapp.ui.screens.punchin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevia.staffapp.ui.theme.OnPrimary

@Composable
fun RowScope.PunchInActionButtonContent(
    actionText: String,
    state: State<PunchInState>
) {
    // Loading takes precedence: while isLoading is true, only the spinner shows, even if
    // coordinates exist.
    if (state.value.isLoading) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = OnPrimary, strokeWidth = 2.dp)
    } else {
        // Both values must be non-null, so a state with only latitude set still counts as not
        // ready.
        val isLocationReady = state.value.latitude != null && state.value.longitude != null
        Icon(
            imageVector = if (isLocationReady) Icons.Default.Wifi else Icons.Default.LocationOn,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Until both coordinates exist, a fixed waiting label replaces the caller's actionText.
        Text(
            text = if (isLocationReady) actionText else "WAITING FOR LOCATION",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }
}
