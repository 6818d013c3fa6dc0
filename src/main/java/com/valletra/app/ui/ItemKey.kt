/*
 * Adapts an item-based key function to the index-based key lambda a lazy grid expects.
 */
package com.valletra.app.ui

import com.valletra.app.data.model.FeedItem

/** 按下标取出条目，再交给 key 函数求出该项的 key。 */
class ItemKey(
    private val key: (FeedItem) -> Any,
    private val items: List<FeedItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
