/*
 * Logs out through the repository, then clears the stored web login state.
 */
package com.valletra.app.ui

import com.valletra.app.data.repository.AppRepository

suspend fun logoutProfile(repo: AppRepository) {
    repo.logout()
    clearWebAuthState("https://www.cosmeitu.com/")
}
