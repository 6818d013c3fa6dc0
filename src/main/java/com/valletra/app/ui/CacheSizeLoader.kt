/*
 * Reads a byte count from calcCacheBytes and publishes its formatBytes text into the given Compose
 * state.
 */
package com.valletra.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun loadCacheSize(context: Context, cacheSize: MutableState<String>) {
    val bytes = calcCacheBytes(context)
    cacheSize.value = formatBytes(bytes)
}
