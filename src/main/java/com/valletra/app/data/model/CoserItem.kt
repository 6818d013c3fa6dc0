/*
 * One coser in the paged list, with work_count mapped from snake case; absent keys fall back to
 * their defaults.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoserItem(
    val id: Int = 0,
    val title: String = "",
    val name: String = "",
    val cover: String = "",
    val link: String = "",
    @SerialName("work_count") val workCount: Int = 0,
)
