/*
 * Draws one punch-in type option as a vertical stack: an icon, an uppercased label and, only when
 * selected, a small check mark below them. The single selected flag drives the tint, the label
 * weight and whether the check mark appears. The composable has no click handler or modifier
 * parameter, so selection handling and outer layout belong to whatever wraps it.
 */
package com.veltevia.staffapp.ui.screens.punchin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veltevia.staffapp.ui.theme.Primary

@Composable
private fun PunchInTypeItem(icon: ImageVector, type: String, selected: Boolean) {
    Column(
        modifier = Modifier.padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // One color value is shared by the icon tint and the label, so the two always match.
        val color = if (selected) Primary else MaterialTheme.colorScheme.onSurfaceVariant
        // The raw type string is the content description, so screen readers hear the original-case
        // name rather than the uppercased label.
        Icon(icon, contentDescription = type, tint = color)
        Spacer(Modifier.height(4.dp))
        Text(
            type.uppercase(),
            color = color,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelSmall
        )
        // The check mark makes a selected item taller than unselected ones. Because size comes
        // before padding, the 2dp top padding sits inside the 16dp box, leaving 14dp for the drawn
        // icon.
        if (selected) {
            Icon(
                Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .padding(top = 2.dp),
                tint = Primary
            )
        }
    }
}
