/*
 * Flips the liked state in prefs for a hot video, keyed by its id.
 */
package com.valletra.app.ui

import com.valletra.app.AppContainer
import com.valletra.app.data.model.HotVideoItem

suspend fun AppContainer.toggleLikeForItem(item: HotVideoItem) {
    prefs.toggleLikedVideo(item.id)
}
