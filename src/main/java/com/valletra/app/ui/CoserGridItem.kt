/*
 * Draws the grid cell at an index as a CoserCard for that item. Clicking the card passes the
 * item's title and link to onOpenArticle, and the index must lie within items.
 */
package com.valletra.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.valletra.app.data.model.CoserItem

class CoserGridItem(
    private val items: List<CoserItem>,
    private val onOpenArticle: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        CoserCard(item) { onOpenArticle(item.title, item.link) }
    }
}
