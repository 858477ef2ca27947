package com.veltevia.staffapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val StaffColors = lightColorScheme(
    primary = Primary,
    onPrimary = OnPrimary,
    secondary = Secondary,
    background = Background,
    surface = Surface,
    error = StatusAbsent,
)

@Composable
fun StaffAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = StaffColors, content = content)
}
