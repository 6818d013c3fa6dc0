package com.valletra.app.ui

import androidx.compose.runtime.MutableState

import com.valletra.app.data.repository.AppRepository
import kotlinx.coroutines.CancellationException

suspend fun loginProfile(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: AppRepository,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>
) {
    loading.value = true
    error.value = null
    try {
        repo.login(usernameState.value, passwordState.value)
    } catch (ex: CancellationException) {
        throw ex
    } catch (ex: Throwable) {
        // An error with no message gets a fixed fallback text.
        error.value = ex.message ?: "登录失败"
    }
    // Failures are caught, so loading is reset after success and after every failure; a cancelled login stops at once.
    loading.value = false
}
