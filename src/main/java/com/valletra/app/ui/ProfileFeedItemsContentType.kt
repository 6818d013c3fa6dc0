/*
 * Maps a list index to the content type of the item at that index; an out-of-range index throws.
 */
package com.valletra.app.ui

import com.valletra.app.data.model.FeedItem

class ProfileFeedItemsContentType(
    private val contentType: (FeedItem) -> Any?,
    private val items: List<FeedItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
