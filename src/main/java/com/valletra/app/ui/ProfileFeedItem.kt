/*
 * Renders one lazy-list row as a FeedCard whose click opens that item's title and link.
 */
package com.valletra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.valletra.app.data.model.FeedItem

@Composable
fun LazyItemScope.ProfileFeedItem(
    index: Int,
    items: List<FeedItem>,
    onOpenContentLink: (String, String) -> Unit
) {
    val currentItem = items[index]
    // Keyed on the item and the callback, so one click object is reused across recompositions
    // until either changes.
    val onClick = remember(currentItem, onOpenContentLink) {
        FeedItemClickAction(onOpenContentLink, currentItem)
    }
    FeedCard(
        item = currentItem,
        onClick = onClick
    )
}
