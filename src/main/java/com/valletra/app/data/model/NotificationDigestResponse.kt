/*
 * Serializable notification digest; the JSON key generated_at fills generatedAt, and missing
 * fields decode as empty.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationDigestResponse(
    @SerialName("generated_at")
    val generatedAt: String = "",
    val items: List<FeedItem> = emptyList(),
)
