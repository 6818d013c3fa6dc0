/*
 * Supplies a null content type for every grid index.
 */
package com.valletra.app.ui

import com.valletra.app.data.model.FeedItem

/** 所有条目的 contentType 都为 null。 */
class ItemContentType(
    private val items: List<FeedItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws for an out-of-range index.
        items[index]
        return null
    }
}
