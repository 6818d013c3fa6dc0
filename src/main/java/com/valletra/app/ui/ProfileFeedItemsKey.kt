/*
 * Maps a list index to the key of the item at that index, using the supplied function.
 */
package com.valletra.app.ui

import com.valletra.app.data.model.FeedItem

class ProfileFeedItemsKey(
    private val key: (FeedItem) -> Any,
    private val items: List<FeedItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
