/*
 * Shows the hot videos as a full-screen vertical pager in which each page holds a VideoView that
 * plays only when the page is current and the viewer may watch it. One repository call in
 * produceState loads the list. On success it also copies the items and access flags into the
 * videos and access states, which the page-change collector and the playable check both read. Each
 * page change goes to HotVideoIndexCollector together with the played ids, blocked id, dialog flag
 * and remaining quota. From those states each page decides whether to play, pause or show the
 * trial-full card. The like and favorite buttons read preference flows and launch their toggles in
 * the screen's coroutine scope.
 */
package com.valletra.app.ui

import android.net.Uri
import android.view.LayoutInflater
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.valletra.app.R
import com.valletra.app.data.model.HotVideoAccess
import com.valletra.app.data.model.HotVideoItem
import com.valletra.app.data.model.HotVideoResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Today's local date, the key of the daily trial quota. */
fun currentUsageDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/** The server's daily limit when it gives one, else the 10 that the trial-full text names. */
fun resolvedDailyLimit(dailyLimit: Int): Int = if (dailyLimit > 0) dailyLimit else 10

@Composable
fun HotVideosScreen() {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val videos = remember { mutableStateOf<List<HotVideoItem>>(emptyList()) }
    val access = remember { mutableStateOf(HotVideoAccess()) }
    // produceState starts at null, so null means the load is still running. runCatching turns a
    // thrown error into a failure that is shown with its message, and only a success writes videos
    // and access.
    val response by produceState<Result<HotVideoResponse>?>(null) {
        value = runCatching { container.repository.getHotVideos() }.onSuccess {
            videos.value = it.items
            access.value = it.access
        }
    }
    // Read once, on first composition, for the date at that moment; the remember has no key.
    val playedIdsToday = remember { mutableStateOf(container.prefs.readDailyHotVideoPlayedIds(currentUsageDate())) }
    // Starts at 0. In this screen it is changed only through the collector it is handed, so the
    // count shown before the first page event is 0.
    val remainingQuota = remember { mutableIntStateOf(0) }
    val blockedVideoId = remember { mutableStateOf<String?>(null) }
    val quotaDialogVisible = remember { mutableStateOf(false) }
    val favorites by container.prefs.favoriteVideoIds.collectAsState()
    val liked by container.prefs.likedVideoIds.collectAsState()
    // Copied to a local val because a delegated property cannot be smart-cast; the when branches
    // rely on the cast.
    val result = response
    when {
        result == null -> LoadingCard("正在加载热门视频…")
        result.isFailure -> ErrorCard(result.exceptionOrNull()?.message ?: "加载失败")
        else -> {
            val loaded = result.getOrThrow()
            // The saved index is clamped to the list. With 5 items a saved 7 becomes 4. With 0
            // items, coerceAtLeast turns the upper bound -1 into 0, so the range 0..0 stays valid.
            val pagerState = rememberPagerState(container.prefs.readHotVideoIndex().coerceIn(0, (loaded.items.size - 1).coerceAtLeast(0))) {
                loaded.items.size
            }
            // Keyed on pagerState, so the collector starts once per pager. snapshotFlow emits the
            // first page at once and then every change.
            LaunchedEffect(pagerState) {
                snapshotFlow { pagerState.currentPage }.collect(
                    HotVideoIndexCollector(
                        container, videos, access, playedIdsToday, blockedVideoId, quotaDialogVisible, remainingQuota, playedIdsToday
                    )
                )
            }
            VerticalPager(pagerState, Modifier.fillMaxSize().background(Color.Black)) { page ->
                val item = loaded.items[page]
                // With unlimited and isVip both false, a video whose id is not yet in
                // playedIdsToday gives false. It starts only after its id lands in that set, and a
                // blocked id never plays.
                val playable = page == pagerState.currentPage && blockedVideoId.value != item.id &&
                    (access.value.unlimited || access.value.isVip || item.id in playedIdsToday.value)
                Box(Modifier.fillMaxSize()) {
                    // A blocked page swaps the player for the card, so its VideoView leaves the
                    // composition.
                    if (blockedVideoId.value == item.id) {
                        Card(Modifier.align(Alignment.Center).padding(24.dp), content = trialFullCardBody)
                    } else {
                        // factory inflates once per page. update runs again whenever playable
                        // changes: true sets the URI and starts, false pauses.
                        AndroidView(
                            factory = { LayoutInflater.from(it).inflate(R.layout.view_hot_video_player, null) as VideoView },
                            modifier = Modifier.fillMaxSize(),
                            update = { view ->
                                if (playable) {
                                    view.setVideoURI(Uri.parse(item.url))
                                    view.start()
                                } else {
                                    view.pause()
                                }
                            },
                        )
                    }
                    Column(Modifier.align(Alignment.BottomEnd).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Both icons follow the collected preference sets, not local state, so
                        // they change only when those flows emit.
                        val isLiked = item.id in liked
                        // The launches run in rememberCoroutineScope and are cancelled when the
                        // screen leaves the composition.
                        IconButton(onClick = { scope.launch { container.toggleLikeForItem(item) } }) {
                            Icon(if (isLiked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, if (isLiked) "已点赞" else "点赞", tint = Color.White)
                        }
                        val isFavorite = item.id in favorites
                        IconButton(onClick = { scope.launch { toggleHotVideoFavorite(container, item) } }) {
                            Icon(if (isFavorite) Icons.Rounded.Star else Icons.Rounded.StarBorder, if (isFavorite) "已收藏" else "收藏", tint = Color.White)
                        }
                    }
                    Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                        Text(item.title, color = Color.White)
                        // The remaining count appears only for viewers who have neither VIP nor
                        // unlimited access.
                        if (!access.value.isVip && !access.value.unlimited) {
                            Text("今日剩余 ${remainingQuota.intValue} 次", color = Color.White)
                        }
                    }
                }
            }
        }
    }
    // Placed outside the when, so the dialog can show over any load state. Both dismissing and
    // confirming only clear the flag.
    if (quotaDialogVisible.value) {
        AlertDialog(
            onDismissRequest = { quotaDialogVisible.value = false },
            confirmButton = { TextButton(onClick = { quotaDialogVisible.value = false }, content = dismissTextButtonContent) },
            title = trialFullTitleText,
            text = trialFullBodyText,
        )
    }
}
