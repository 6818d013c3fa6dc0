/*
 * Loads the next Coser page when scrolling nears the end of the list. Each emitted pair is the
 * last visible index and the total item count. It hands the shared loading, paging, item-list and
 * error state to coserScreenLoadPage without resetting.
 */
package com.valletra.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valletra.app.data.model.CoserItem
import com.valletra.app.data.repository.AppRepository
import kotlinx.coroutines.flow.FlowCollector

internal class CoserLoadTrigger(
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val repo: AppRepository,
    private val allItems: MutableState<List<CoserItem>>,
    private val currentPage: MutableIntState,
    private val error: MutableState<String>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, total) = value
        // Skips the check while any load runs or while hasMore is false, so no further fetch
        // starts during a load or after the last page.
        if (!loading.value && !loadingMore.value && hasMore.value)
            // Triggers within eight items of the end. With total 50, lastVisible 42 or higher
            // loads more, and 41 does not.
            if (lastVisible >= total - 8)
                coserScreenLoadPage(
                    repo = repo, loadingMore = loadingMore, hasMore = hasMore,
                    allItems = allItems, currentPage = currentPage,
                    loading = loading, error = error, reset = false
                )
    }
}
