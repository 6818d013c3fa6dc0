/*
 * Click handler object that passes one feed item's title, then its link, to the open-link
 * callback.
 */
package com.valletra.app.ui

import com.valletra.app.data.model.FeedItem

class FeedItemClickAction(
    private val onOpenContentLink: (String, String) -> Unit,
    private val item: FeedItem
) : () -> Unit {
    override fun invoke(): Unit {
        onOpenContentLink(item.title, item.link)
    }
}
