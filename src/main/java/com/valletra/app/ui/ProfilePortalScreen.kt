/*
 * Renders the profile tab. Without a token it shows a login form and a register link; with one it
 * shows the account card and the site favorites. The cache card and share button come after both.
 * The token collected from prefs keys an effect that clears and reloads the profile and favorites,
 * and config is loaded once, keeping AppConfig defaults until it succeeds. Further down are cache
 * helpers that measure and empty the app's cache directories and format byte counts, and a helper
 * that wipes the WebView cookie store.
 */
package com.valletra.app.ui

import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.valletra.app.data.model.AppConfig
import com.valletra.app.data.model.FeedItem
import com.valletra.app.data.model.UserProfile
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@Composable
fun ProfilePortalScreen() {
    val container = LocalAppContainer.current
    val repo = container.repository
    val openLink = LocalOpenLink.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token by container.prefs.token.collectAsState()
    // The config starts as AppConfig() and keeps those defaults if the load fails, so links and
    // share text then come from the defaults.
    val config by produceState(AppConfig()) { runCatching { repo.getConfig() }.onSuccess { value = it } }
    val profile = remember { mutableStateOf<UserProfile?>(null) }
    val favorites = remember { mutableStateOf<List<FeedItem>?>(null) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Runs again on every token change. Clearing both values first means a new account never shows
    // the previous one's data, and a null token stops after the clear.
    LaunchedEffect(token) {
        profile.value = null
        favorites.value = null
        if (token == null) return@LaunchedEffect
        // A load cancelled by a newer token must not overwrite what that token shows.
        val user = runCatching { repo.getMeOrNull() }.getOrNull()
        ensureActive()
        profile.value = user
        // A failed load gives an empty list, which shows the empty-state card instead of the
        // syncing row.
        val items = runCatching { repo.getFavoritesOrEmpty().items }.getOrDefault(emptyList())
        ensureActive()
        favorites.value = items
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (token == null) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = usernameLabel, singleLine = true)
                    OutlinedTextField(
                        password.value, { password.value = it }, Modifier.fillMaxWidth(), label = passwordLabel, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    // enabled reads loading, which is handed to loginProfile along with error, so
                    // the button follows whatever state that call sets.
                    Button(
                        onClick = { scope.launch { loginProfile(loading, error, repo, username, password) } },
                        enabled = !loading.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (loading.value) "登录中…" else "登录") }
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // registerUrl comes from config, so before the config loads the default value
                    // is used.
                    OutlinedButton(onClick = { openLink("注册", config.registerUrl) }, Modifier.fillMaxWidth(), content = registerButtonContent)
                }
            }
        } else {
            item {
                val user = profile.value
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The placeholder stays until getMeOrNull returns a user.
                        Text(user?.displayName ?: "…", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        if (user != null) {
                            // trim removes the joining space when one part is blank: an empty
                            // vipName with expire text "x" shows "x".
                            Text("${user.vipName} ${user.vipExpireText}".trim())
                            Text("等级 Lv.${user.userLevel} · 收藏 ${user.favoriteCount}")
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The user's own link wins. A null or blank one falls back to config,
                            // e.g. a null user or "" gives config.memberCenterUrl.
                            Button(onClick = {
                                openLink("会员中心", user?.memberCenterUrl.orEmpty().ifBlank { config.memberCenterUrl })
                            }, content = memberCenterButtonContent)
                            Button(onClick = {
                                openLink("开通 VIP", user?.vipPurchaseUrl.orEmpty().ifBlank { config.vipPurchaseUrl })
                            }, content = openVipButtonContent)
                        }
                        TextButton(onClick = { scope.launch { logoutProfile(repo) } }, content = logoutButtonContent)
                    }
                }
            }
            // null means favorites are still syncing; an empty list means they loaded and there
            // are none.
            val items = favorites.value
            if (items == null) {
                item(content = syncingCollectionsItem)
            } else {
                item(content = siteCollectionsTitleItem)
                // For an empty list the items call below adds no rows, so only the title and the
                // empty card show.
                if (items.isEmpty()) item(content = emptySiteCollectionsItem)
                // Keys and content types are read from the same list that count uses, so each
                // index maps to one item.
                items(
                    count = items.size,
                    key = ProfileFeedItemsKey({ it.id }, items),
                    contentType = ProfileFeedItemsContentType(ProfileFeedItemsNullContentType, items),
                ) { ProfileFeedItem(it, items, openLink) }
            }
        }
        // Placed after the token branch, so the cache card and share button show in both states.
        item(content = cacheManagementItem)
        item {
            // trim drops the stray space when the text or URL is blank; the chooser lets the user
            // pick the target app.
            Button(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "${config.shareAppText} ${config.shareAppUrl}".trim())
                context.startActivity(Intent.createChooser(send, "分享 APP"))
            }, Modifier.fillMaxWidth(), content = shareAppButtonContent)
        }
    }
}

/**
 * Shows the total cache size and a clear button. The size is loaded once on first composition and
 * again after each clear.
 */
@Composable
fun CacheManagementCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shows the placeholder until loadCacheSize fills it.
    val cacheSize = remember { mutableStateOf("…") }
    val clearing = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { loadCacheSize(context, cacheSize) }
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("缓存管理", fontWeight = FontWeight.Bold)
                Text("当前缓存 ${cacheSize.value}")
            }
            OutlinedButton(
                onClick = {
                    // The toast after clearing needs the main thread.
                    scope.launch(Dispatchers.Main) {
                        // Runs strictly in order, so the size shown afterwards is measured after
                        // clearing. clearing is passed in and disables the button while set.
                        clearCacheAction(context, clearing)
                        loadCacheSize(context, cacheSize)
                    }
                },
                enabled = !clearing.value,
            ) { Text(if (clearing.value) "清理中…" else "清空缓存") }
        }
    }
}

/**
 * listOfNotNull drops externalCacheDir when it is null, e.g. when no external storage is
 * available.
 */
private fun Context.cacheDirs() = listOfNotNull(cacheDir, externalCacheDir, codeCacheDir)

/**
 * Walks each directory recursively and adds only file lengths, so directories contribute 0 bytes.
 */
fun calcCacheBytes(context: Context): Long =
    context.cacheDirs().sumOf { dir -> dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } }

/**
 * Uses binary steps. 1023 gives "1023 B", 1536 gives "1.5 KB", and 3145728 gives "3.0 MB".
 * Locale.US keeps the decimal separator a dot.
 */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
}

/**
 * Deletes each directory's contents but keeps the directories. listFiles returns null for a
 * missing or unreadable directory, which is skipped.
 */
fun clearAllCache(context: Context) {
    context.cacheDirs().forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
}

/** Ends the site's session in the web screen: the app's WebView holds siteUrl's cookies alone, so they all go. */
fun clearWebAuthState(siteUrl: String) {
    // Removes cookies for every host; with a null callback there is no completion notice, and
    // flush writes the store to disk.
    CookieManager.getInstance().run {
        removeAllCookies(null)
        flush()
    }
}
