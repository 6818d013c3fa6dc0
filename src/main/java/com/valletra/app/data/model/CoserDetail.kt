/*
 * Serializable coser page with its posts; every field has a default, so missing JSON keys decode
 * to empty values.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CoserDetail(
    val id: Int = 0,
    val title: String = "",
    val name: String = "",
    val cover: String = "",
    val link: String = "",
    val description: String = "",
    val works: List<FeedItem> = emptyList(),
)
