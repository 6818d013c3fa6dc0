/*
 * Persists the given token through the container's preference store, suspending until done.
 */
package com.valletra.app.ui

import com.valletra.app.AppContainer

internal suspend fun savePageFinishedToken(container: AppContainer, currentToken: String) =
    container.prefs.saveToken(currentToken)
