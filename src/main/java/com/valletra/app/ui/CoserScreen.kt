/*
 * Shows the coser list as a two-column grid paged from the server, and a coser's detail with their
 * works. The list starts from the repository's cache when one exists and otherwise loads page 1.
 * The grid's last visible index and item count feed a paging trigger, and scroll positions go back
 * to the repository for the next visit. A non-blank keyword swaps in server search results, which
 * bypass paging and the saved position.
 */
package com.valletra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.valletra.app.data.model.CoserDetail
import com.valletra.app.data.model.CoserItem
import com.valletra.app.data.repository.AppRepository
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Loads page 1 on reset or the next page, appending; the whole list is kept in the repository's cache. */
internal suspend fun coserScreenLoadPage(
    repo: AppRepository,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    allItems: MutableState<List<CoserItem>>,
    currentPage: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    reset: Boolean
) = loadGridPage(loading, loadingMore, hasMore, error, currentPage, allItems, reset, { repo.getCosers(page = it) }) { page, response ->
    repo.replaceCachedCosers(allItems.value, page, response.perPage, response.hasMore, response.total)
}

@Composable
fun CoserScreen(onOpenDetail: (Int) -> Unit) {
    val repo = LocalAppContainer.current.repository
    val openLink = LocalOpenLink.current
    // Peeked once per entry into the composition; a non-null cache means the grid restores items,
    // page and hasMore without any request.
    val cached = remember { repo.peekCachedCosers() }
    val allItems = remember { mutableStateOf(cached?.items.orEmpty()) }
    val currentPage = remember { mutableIntStateOf(cached?.page ?: 0) }
    val hasMore = remember { mutableStateOf(cached?.hasMore ?: true) }
    // The loading card shows from the start only when nothing is cached.
    val loading = remember { mutableStateOf(cached == null) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    var keyword by remember { mutableStateOf("") }
    // Null while a search runs or when no keyword is set; otherwise it holds the search's success
    // or failure.
    val searchResults = remember { mutableStateOf<Result<List<CoserItem>>?>(null) }
    val anchor = remember { repo.peekCoserScrollAnchor() }
    val gridState = rememberLazyGridState(anchor.index, anchor.offset)
    LaunchedEffect(Unit) {
        // Only an empty cache triggers the first load, and it runs once per entry into the
        // composition.
        if (cached == null) coserScreenLoadPage(repo, loadingMore, hasMore, allItems, currentPage, loading, error, reset = true)
    }
    // A keyword searches on the server; paging and the saved position belong to the whole list.
    LaunchedEffect(keyword) {
        // Clearing first makes the grid show the loading card until the new search finishes.
        searchResults.value = null
        if (keyword.isBlank()) return@LaunchedEffect
        val found = runCatching { repo.getCosers(keyword = keyword.trim()).items }
        // A search cancelled by the next keystroke must not overwrite the newer one.
        ensureActive()
        searchResults.value = found
    }
    // Keyed on blankness rather than on the keyword, so typing within a search does not restart
    // paging; while searching, nothing pages and no anchor is saved.
    LaunchedEffect(gridState, keyword.isBlank()) {
        if (keyword.isNotBlank()) return@LaunchedEffect
        // Both collectors suspend until cancelled, so the paging one runs in a child coroutine
        // beside the anchor saver; both stop when the keys change.
        launch {
            CoserPageFilterFlow(snapshotFlow {
                (gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to gridState.layoutInfo.totalItemsCount
            }).collect(CoserLoadTrigger(loading, loadingMore, hasMore, repo, allItems, currentPage, error))
        }
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .collect(CoserScrollAnchorSaver(repo))
    }
    val search = searchResults.value
    // In search mode the grid shows only search results, and a failed search shows an empty list
    // under its error.
    val items = if (keyword.isBlank()) allItems.value else search?.getOrNull().orEmpty()
    val busy = if (keyword.isBlank()) loading.value else search == null
    // A failed search without a message falls back to the generic load-failure text.
    val failure = if (keyword.isBlank()) error.value else search?.exceptionOrNull()?.let { it.message ?: "加载失败" }.orEmpty()
    // Rebuilt when the shown list changes, so taps resolve against the list currently on screen.
    val gridItem = remember(items) {
        // A link found among the shown cosers opens that coser's detail by id; any other link
        // opens in the web destination under its title.
        CoserGridItem(items) { title, link -> items.firstOrNull { it.link == link }?.let { onOpenDetail(it.id) } ?: openLink(title, link) }
    }
    Column {
        OutlinedTextField(
            value = keyword,
            onValueChange = { keyword = it },
            modifier = Modifier.fillMaxWidth().padding(12.dp, 8.dp),
            placeholder = coserSearchHint,
            leadingIcon = coserSearchIcon,
            singleLine = true,
        )
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            state = gridState,
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val fullLine: (LazyGridItemSpanScope) -> GridItemSpan = { GridItemSpan(it.maxLineSpan) }
            when {
                // Only the first matching status card shows, ahead of any items, so an error still
                // leaves loaded items visible below it.
                busy -> item(span = fullLine) { LoadingCard("正在加载 Coser…") }
                failure.isNotEmpty() -> item(span = fullLine) { ErrorCard(failure) }
                items.isEmpty() -> item(span = fullLine) { ErrorCard("没有找到相符的 Coser") }
            }
            // Each helper gets the list with its rule: the coser id for keys, one column for spans
            // and a null content type.
            items(
                count = items.size,
                key = CoserGridKey({ it.id }, items),
                span = CoserGridSpan({ _, _ -> GridItemSpan(1) }, items),
                contentType = CoserGridContentType(CoserGridDefaultContentType, items),
            ) { gridItem(this, it) }
            // The load-more card comes after the items, so it appears at the end of the grid.
            if (loadingMore.value) item(span = fullLine) { LoadingCard("正在加载更多…") }
        }
    }
}

/** A coser: cover, name and title; a tap runs onClick. */
@Composable
fun CoserCard(item: CoserItem, onClick: () -> Unit) = CoverCard(item.cover, onClick) {
    Text(item.name, fontWeight = FontWeight.Bold)
    Text(item.title, style = MaterialTheme.typography.bodySmall, maxLines = 2)
}

@Composable
fun CoserDetailScreen(id: Int, onBack: () -> Unit) {
    val repo = LocalAppContainer.current.repository
    val openLink = LocalOpenLink.current
    // A cached detail starts as a success and skips the request; otherwise the value stays null,
    // shown as loading, until the fetch succeeds or fails.
    val detail by produceState<Result<CoserDetail>?>(repo.peekCachedCoserDetail(id)?.let { Result.success(it) }, id) {
        if (value == null) value = runCatching { repo.getCoserDetail(id) }
    }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = backIcon)
                Text(detail?.getOrNull()?.name.orEmpty(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }
        }
        val result = detail
        when {
            result == null -> item { LoadingCard("正在加载…") }
            result.isFailure -> item { ErrorCard(result.exceptionOrNull()?.message ?: "加载失败") }
            else -> {
                // getOrThrow cannot throw here, because the null and failure cases were handled by
                // the earlier branches.
                val coser = result.getOrThrow()
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        AsyncImage(model = coser.cover, contentDescription = null, modifier = Modifier.fillMaxWidth())
                        Text(coser.title, fontWeight = FontWeight.Bold)
                        Text(coser.description)
                        TextButton(onClick = { openLink(coser.title, coser.link) }) { Text("打开原文") }
                    }
                }
                // Works are keyed by id and open in the web destination under their own titles.
                items(coser.works, key = { it.id }) { work -> FeedCard(work) { openLink(work.title, work.link) } }
            }
        }
    }
}
