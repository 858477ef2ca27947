package com.veltevia.staffapp.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Bottom nav items definition */
data class BottomNavItem(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
)
