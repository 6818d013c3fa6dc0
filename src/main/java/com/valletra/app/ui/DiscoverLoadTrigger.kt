/*
 * Loads the next Discover page when scrolling nears the end of the feed. Each emission is the last
 * visible index and the total count. The shared loading, paging, error and item state goes to
 * discoverScreenLoadPage with reset false.
 */
package com.valletra.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valletra.app.data.model.FeedItem
import com.valletra.app.data.repository.AppRepository
import kotlinx.coroutines.flow.FlowCollector

internal class DiscoverLoadTrigger(
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val repo: AppRepository,
    private val error: MutableState<String>,
    private val currentPage: MutableIntState,
    private val allItems: MutableState<List<FeedItem>>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, total) = value
        // Does nothing while a load is running or once hasMore is false.
        if (!loading.value && !loadingMore.value && hasMore.value)
            // Uses an eight-item threshold: with total 30, a lastVisible of 22 or more starts a
            // load.
            if (lastVisible >= total - 8)
                discoverScreenLoadPage(repo, loadingMore, hasMore, loading, error, currentPage, allItems, reset = false)
    }
}
