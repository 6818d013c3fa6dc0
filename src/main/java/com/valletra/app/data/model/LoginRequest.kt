/*
 * Login credentials for kotlinx.serialization. All three fields lack defaults, so each must be
 * given, and deviceName is encoded under the JSON key device_name.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    @SerialName("device_name")
    val deviceName: String
)
