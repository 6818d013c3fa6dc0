/*
 * Defines fixed Compose slot lambdas for a searchable feed grid and a Coser search screen:
 * search-field placeholders and icons, a refresh icon, a back arrow, and loading, empty and
 * loading-more grid cards. Each is a top-level val, so one lambda instance is built once and
 * handed by reference to whatever slot parameter takes it.
 */
package com.valletra.app.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val searchHint: @Composable () -> Unit = {
    Text(text = "搜索文章标题或摘要...", color = Color(0xFF666666))
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Search,
        contentDescription = "Search",
        tint = Color(0xFFC05A7A),
    )
}

internal val refreshIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = "刷新",
        tint = Color(0xFFC05A7A),
    )
}

/**
 * The LazyStaggeredGridItemScope receiver lets these card lambdas be passed straight as item
 * content of a lazy staggered grid; the receiver itself is not used.
 */
internal val loadingLatestCard: @Composable LazyStaggeredGridItemScope.() -> Unit = {
    LoadingCard("正在拉取最新内容…")
}

internal val emptyResultCard: @Composable LazyStaggeredGridItemScope.() -> Unit = {
    ErrorCard("没有找到相符的内容")
}

internal val loadingMoreCard: @Composable LazyStaggeredGridItemScope.() -> Unit = {
    LoadingCard("正在加载更多…")
}

internal val coserSearchHint: @Composable () -> Unit = {
    Text(
        text = "搜索 Coser 标题或名字...",
        color = Color(0xFF666666),
    )
}

/**
 * Same icon, description and tint as searchIcon, kept as its own instance so the Coser screen can
 * change it alone.
 */
internal val coserSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Search,
        contentDescription = "Search",
        tint = Color(0xFFC05A7A),
    )
}

internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "返回",
        tint = Color(0xFF4D3242),
    )
}
