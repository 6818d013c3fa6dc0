package com.valletra.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; data class equality compares route, label and icon.
 */
private data class BottomNavItem(
    val route: String,
    val label: String,
    val icon: ImageVector
)
