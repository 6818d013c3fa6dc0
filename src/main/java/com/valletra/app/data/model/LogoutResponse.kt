/*
 * Serializable logout reply whose success flag decodes as false when the field is absent.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(
    val success: Boolean = false,
)
