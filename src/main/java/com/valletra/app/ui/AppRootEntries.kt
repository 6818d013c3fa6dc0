/*
 * Holds two navigation-destination content lambdas shaped for Navigation Compose's composable
 * builder; both ignore the back-stack entry argument.
 */
package com.valletra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

val hotVideosEntry: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    HotVideosScreen()
}

val profilePortalEntry: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ProfilePortalScreen()
}
