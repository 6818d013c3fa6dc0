/*
 * Result of adding or removing a favorite; the snake-case keys map to postId and favoriteCount,
 * and absent keys take their defaults.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteMutationResponse(
    val success: Boolean = false,
    @SerialName("post_id") val postId: Int = 0,
    val favorited: Boolean = false,
    @SerialName("favorite_count") val favoriteCount: Int = 0,
)
