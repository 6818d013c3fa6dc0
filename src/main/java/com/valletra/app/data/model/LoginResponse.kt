/*
 * Serializable login reply; a missing token or user field decodes to its default.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String = "",
    val user: UserProfile = UserProfile(),
)
