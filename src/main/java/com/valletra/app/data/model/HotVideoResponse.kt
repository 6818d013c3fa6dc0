/*
 * Holds a decoded hot-video listing. Every field has a default, so JSON keys that are absent
 * decode to empty strings, zero counts or an empty list.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HotVideoResponse(
    @SerialName("updated_at")
    val updatedAt: String = "",
    val access: HotVideoAccess = HotVideoAccess(),
    val total: Int = 0,
    val returned: Int = 0,
    val items: List<HotVideoItem> = emptyList()
)
