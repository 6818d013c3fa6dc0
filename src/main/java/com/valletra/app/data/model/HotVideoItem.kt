/*
 * A hot video entry; each field defaults to empty when absent.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HotVideoItem(
    val id: String = "",
    val url: String = "",
    val title: String = "",
    val cover: String = "",
)
