/*
 * Shows the discover feed as a two-lane staggered grid and holds the paging routine that both
 * grids share. loadGridPage fetches a page, replaces or extends the list and advances the page
 * counter, then lets the caller save the result. The screen keeps its list, page and scroll
 * position in the repository, so a revisit resumes without a request. The search box filters only
 * posts already loaded, while the refresh button reloads from page 1. The card composables here
 * are shared with the coser screens.
 */
package com.valletra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.valletra.app.data.model.FeedItem
import com.valletra.app.data.model.PageResponse
import com.valletra.app.data.repository.AppRepository
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/** The paging of both grids: page 1 in place of the items on reset, else the next page appended; save keeps the result. */
internal suspend fun <T> loadGridPage(
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
    currentPage: MutableIntState,
    allItems: MutableState<List<T>>,
    reset: Boolean,
    fetch: suspend (page: Int) -> PageResponse<T>,
    save: (page: Int, response: PageResponse<T>) -> Unit
) {
    (if (reset) loading else loadingMore).value = true
    // A new attempt clears the last error, so the error card disappears while it runs.
    error.value = ""
    try {
        // Reset always asks for page 1; otherwise, after page 3, the next call asks for page 4.
        val page = if (reset) 1 else currentPage.intValue + 1
        val response = fetch(page)
        // The list is updated before the counter and before save, so save sees the full
        // accumulated list.
        allItems.value = if (reset) response.items else allItems.value + response.items
        // Set only on success, so after a failed page 4 the next attempt asks for page 4 again.
        currentPage.intValue = page
        hasMore.value = response.hasMore
        save(page, response)
    } catch (ex: Exception) {
        // Cancellation, such as leaving the screen, is rethrown so it ends the coroutine instead
        // of showing as an error.
        if (ex is CancellationException) throw ex
        error.value = ex.message ?: "加载失败"
    } finally {
        // Both flags are cleared whichever one was set and however the fetch ended.
        loading.value = false
        loadingMore.value = false
    }
}

/**
 * Saves the whole list so far with the page number and hasMore, which the screen restores from on
 * its next visit.
 */
internal suspend fun discoverScreenLoadPage(
    repo: AppRepository,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    currentPage: MutableIntState,
    allItems: MutableState<List<FeedItem>>,
    reset: Boolean
) = loadGridPage(loading, loadingMore, hasMore, error, currentPage, allItems, reset, { repo.getDiscover(it) }) { page, response ->
    repo.saveCachedDiscover(allItems.value, page, response.hasMore)
}

@Composable
fun DiscoverScreen() {
    val repo = LocalAppContainer.current.repository
    val openLink = LocalOpenLink.current
    // A non-null cache restores the list, page and hasMore and skips the first request.
    val cached = remember { repo.peekCachedDiscover() }
    val allItems = remember { mutableStateOf(cached?.items.orEmpty()) }
    val currentPage = remember { mutableIntStateOf(cached?.page ?: 0) }
    val hasMore = remember { mutableStateOf(cached?.hasMore ?: true) }
    val loading = remember { mutableStateOf(cached == null) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    val anchor = remember { repo.peekDiscoverScrollAnchor() }
    // Starts at the saved first visible index and offset.
    val gridState = rememberLazyStaggeredGridState(anchor.index, anchor.offset)
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        if (cached == null) discoverScreenLoadPage(repo, loadingMore, hasMore, loading, error, currentPage, allItems, reset = true)
    }
    // The paging collector runs in a child coroutine because each collect suspends until the
    // effect is left.
    LaunchedEffect(gridState) {
        launch {
            FilterFlow(snapshotFlow {
                (gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to gridState.layoutInfo.totalItemsCount
            }).collect(DiscoverLoadTrigger(loading, loadingMore, hasMore, repo, error, currentPage, allItems))
        }
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .collect(DiscoverScrollAnchorSaver(repo))
    }
    // Filters loaded posts only, by title or excerpt and ignoring case; a blank query keeps
    // everything, since every string contains the empty one. For example, " cos " matches a title
    // of "Cosplay".
    val shown = allItems.value.filter {
        it.title.contains(query.trim(), ignoreCase = true) || it.excerpt.contains(query.trim(), ignoreCase = true)
    }
    Column {
        Row(Modifier.padding(12.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                placeholder = searchHint,
                leadingIcon = searchIcon,
                singleLine = true,
            )
            // Refresh reloads page 1 in place of the list; it runs in the screen's scope, so
            // leaving the screen cancels it.
            IconButton(onClick = {
                scope.launch { discoverScreenLoadPage(repo, loadingMore, hasMore, loading, error, currentPage, allItems, reset = true) }
            }, content = refreshIcon)
        }
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            state = gridState,
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalItemSpacing = 10.dp,
        ) {
            val fullLine = StaggeredGridItemSpan.FullLine
            when {
                // The loading card shows only while nothing is listed, so a refresh over existing
                // posts keeps them visible; only the first matching card appears.
                loading.value && shown.isEmpty() -> item(span = fullLine, content = loadingLatestCard)
                error.value.isNotEmpty() -> item(span = fullLine) { ErrorCard(error.value) }
                shown.isEmpty() -> item(span = fullLine, content = emptyResultCard)
            }
            // Passes the filtered posts with ids as keys, one lane each, and the shared link
            // opener.
            DiscoverItemContent(shown, key = { it.id }, span = { StaggeredGridItemSpan.SingleLane }, onOpenLink = openLink)
            if (loadingMore.value) item(span = fullLine, content = loadingMoreCard)
        }
    }
}

/** A feed post: cover, title and its counts; a tap runs onClick. */
@Composable
fun FeedCard(item: FeedItem, onClick: () -> Unit) = CoverCard(item.cover, onClick) {
    Text(item.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    // One line of like, favorite and video counts.
    Text("♥ ${item.likeCount}  ★ ${item.favoriteCount}  ▶ ${item.videoCount}", style = MaterialTheme.typography.bodySmall)
}

/**
 * Card layout shared by feed and coser cards: the whole card is clickable, and the cover is
 * cropped to a width-to-height ratio of 0.75, which is 3:4.
 */
@Composable
internal fun CoverCard(cover: String, onClick: () -> Unit, text: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        AsyncImage(
            model = cover,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(0.75f),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.padding(10.dp)) { text() }
    }
}

@Composable
fun LoadingCard(text: String) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.padding(end = 12.dp))
            Text(text)
        }
    }
}

@Composable
fun ErrorCard(text: String) {
    Card(Modifier.fillMaxWidth()) {
        Text(text, Modifier.padding(20.dp))
    }
}
