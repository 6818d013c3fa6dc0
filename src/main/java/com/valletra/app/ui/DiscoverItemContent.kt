/*
 * Fills a staggered grid with one FeedCard per FeedItem, passing key, content type and span
 * adapters that read the same list by index.
 */
package com.valletra.app.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.runtime.remember
import com.valletra.app.data.model.FeedItem

/** 首页网格的条目：每项显示一张 FeedCard，点击时带上标题和链接打开。 */
fun LazyStaggeredGridScope.DiscoverItemContent(
    items: List<FeedItem>,
    key: (FeedItem) -> Any,
    span: (FeedItem) -> StaggeredGridItemSpan,
    onOpenLink: (String, String) -> Unit,
) {
    items(
        count = items.size,
        key = ItemKey(key, items),
        contentType = ItemContentType(items),
        span = ItemSpan(span, items),
    ) { idx ->
        val item = items[idx]
        // Remembered per callback and item, so the click lambda is rebuilt only when either
        // changes.
        val onClick = remember(onOpenLink, item) { { onOpenLink(item.title, item.link) } }
        FeedCard(item, onClick)
    }
}
