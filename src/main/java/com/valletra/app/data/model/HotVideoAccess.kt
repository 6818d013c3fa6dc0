package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The caller's hot-video access; a daily limit of 0 means the server gave none.
 */
@Serializable
data class HotVideoAccess(
    @SerialName("daily_limit") val dailyLimit: Int = 0,
    val unlimited: Boolean = false,
    @SerialName("is_vip") val isVip: Boolean = false,
)
