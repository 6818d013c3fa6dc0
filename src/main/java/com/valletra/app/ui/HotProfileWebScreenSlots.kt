/*
 * Defines fixed Compose slot lambdas for a daily viewing-limit notice, login field labels, several
 * button contents and lazy-list items for collections and cache management. Each is a top-level
 * val built once, and its receiver type decides which parameter it can fill: ColumnScope for a
 * column body, RowScope for button content, LazyItemScope for list items, none for plain text
 * slots.
 */
package com.valletra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Builds its own Column inside the caller's column, so the 20 dp padding, 10 dp spacing and
 * centring apply only to these two texts.
 */
internal val trialFullCardBody: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "今日试看已满",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The daily limit of 10 is written into this text, not read from any value, and
        // trialFullBodyText repeats it, so both strings need matching edits if the limit changes.
        Text("普通用户每天只能播放 10 条，去底部“我的”开通 VIP 后不受限制。")
    }
}

internal val dismissTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

/**
 * Title and body slots with no receiver, repeating the card's wording for a plain title-and-text
 * layout.
 */
internal val trialFullTitleText: @Composable () -> Unit = {
    Text("今日试看已满")
}

internal val trialFullBodyText: @Composable () -> Unit = {
    Text("普通用户每天只能播放 10 条，去底部“我的”开通 VIP 后不受限制。")
}

internal val usernameLabel: @Composable () -> Unit = {
    Text(text = "用户名", color = Color(0xFFAFAFAF))
}

internal val passwordLabel: @Composable () -> Unit = {
    Text(text = "密码", color = Color(0xFFAFAFAF))
}

/**
 * The icon has no content description, leaving the Text as the button's label; an 8 dp spacer
 * separates them in the row.
 */
internal val registerButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.PersonAdd, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("注册", fontWeight = FontWeight.Bold)
}

internal val memberCenterButtonContent: @Composable RowScope.() -> Unit = {
    Text("会员中心", fontWeight = FontWeight.Bold)
}

internal val openVipButtonContent: @Composable RowScope.() -> Unit = {
    Text("开通 VIP", fontWeight = FontWeight.ExtraBold)
}

/**
 * White at 40 percent alpha renders this label muted next to the bold labels of the other buttons.
 */
internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
    Text("退出登录", color = Color.White.copy(alpha = 0.4f))
}

internal val syncingCollectionsItem: @Composable LazyItemScope.() -> Unit = {
    LoadingCard("正在同步收藏…")
}

internal val siteCollectionsTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "站内收藏",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
    )
}

internal val emptySiteCollectionsItem: @Composable LazyItemScope.() -> Unit = {
    ErrorCard("你还没有站内收藏，可以先去内容页点收藏。")
}

internal val cacheManagementItem: @Composable LazyItemScope.() -> Unit = {
    CacheManagementCard()
}

/**
 * Icon and text are both tinted white here, whereas the other button slots use the colour they
 * inherit.
 */
internal val shareAppButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.Share, contentDescription = null, tint = Color.White)
    Spacer(Modifier.width(8.dp))
    Text("分享 APP", color = Color.White, fontWeight = FontWeight.Bold)
}
