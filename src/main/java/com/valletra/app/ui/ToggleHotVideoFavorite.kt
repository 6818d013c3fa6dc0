/*
 * Flips a hot video's favorite flag in preferences, looked up by the item's id.
 */
package com.valletra.app.ui

import com.valletra.app.AppContainer
import com.valletra.app.data.model.HotVideoItem

suspend fun toggleHotVideoFavorite(
    container: AppContainer,
    item: HotVideoItem
) {
    container.prefs.toggleFavoriteVideo(item.id)
}
