/*
 * Holds one feed entry decoded from JSON with kotlinx.serialization. Every property has a default,
 * so a missing key falls back to it instead of failing, and SerialName maps snake_case keys to
 * camelCase properties.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Counts default to 0 and text to an empty string, so an absent value reads the same as a real
 * zero or blank. Only type has a non-empty default, "post".
 */
@Serializable
data class FeedItem(
    val id: Int = 0,
    val type: String = "post",
    val title: String = "",
    val excerpt: String = "",
    val cover: String = "",
    val link: String = "",
    val source: String = "",
    val categories: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    @SerialName("favorite_count") val favoriteCount: Int = 0,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("video_count") val videoCount: Int = 0,
    @SerialName("modified_at") val modifiedAt: String = "",
    @SerialName("published_at") val publishedAt: String = "",
    @SerialName("price_badge") val priceBadge: String = "",
)
