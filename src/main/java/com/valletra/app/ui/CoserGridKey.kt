/*
 * Wraps a per-item key function so a lazy grid can look up an item's key by its index.
 */
package com.valletra.app.ui

import com.valletra.app.data.model.CoserItem

class CoserGridKey(
    private val key: (CoserItem) -> Any,
    private val items: List<CoserItem>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
