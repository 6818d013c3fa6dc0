/*
 * Wraps a per-item span function in the index-based form a lazy grid asks for. The index is
 * resolved against items first, so the span can depend on the item itself.
 */
package com.valletra.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.valletra.app.data.model.CoserItem

class CoserGridSpan(
    private val span: (LazyGridItemSpanScope, CoserItem) -> GridItemSpan,
    private val items: List<CoserItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * items[index] throws if the index is outside the list, so items must match the list the grid
     * was built from.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span(scope, items[index])
}
