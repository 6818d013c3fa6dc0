/*
 * Wraps a per-item content-type function so a lazy grid can look up an item's type by its index in
 * items.
 */
package com.valletra.app.ui

import com.valletra.app.data.model.CoserItem

class CoserGridContentType(
    private val contentType: (CoserItem) -> Any?,
    private val items: List<CoserItem>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
