/*
 * The caller's favorite posts and their total; absent keys decode as empty.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponse(
    val items: List<FeedItem> = emptyList(),
    val total: Int = 0,
)
