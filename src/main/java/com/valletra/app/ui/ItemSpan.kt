/*
 * Adapts an item-based span function to the index-based span lambda a staggered grid expects, over
 * a fixed list.
 */
package com.valletra.app.ui

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.valletra.app.data.model.FeedItem

/** 按下标取出条目，再交给 span 函数求出该项的跨列方式。 */
class ItemSpan(
    private val span: (FeedItem) -> StaggeredGridItemSpan,
    private val items: List<FeedItem>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
