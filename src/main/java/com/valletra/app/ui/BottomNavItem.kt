package com.valletra.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data class equality compares route, label and icon.
 */
data class BottomNavItem(
    val route: String,
    val label: String,
    val icon: ImageVector
)
