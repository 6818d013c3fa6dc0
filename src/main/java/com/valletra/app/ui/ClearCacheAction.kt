/*
 * Sets a Compose flag, runs clearAllCache on the IO dispatcher, then resets the flag and shows a
 * toast.
 */
package com.valletra.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCacheAction(context: Context, clearing: MutableState<Boolean>) {
    clearing.value = true
    withContext(Dispatchers.IO) {
        clearAllCache(context)
    }
    // This is reached only after the IO block returns, so if clearAllCache throws, the flag stays
    // true and no toast is shown.
    clearing.value = false
    Toast.makeText(context, "缓存已清空 🌸", Toast.LENGTH_SHORT).show()
}
