package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of a list; hasMore tells whether a later page exists.
 */
@Serializable
data class PageResponse<T>(
    val items: List<T> = emptyList(),
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 20,
    @SerialName("has_more") val hasMore: Boolean = false,
    val total: Int = 0,
)
