/*
 * Puts in-memory caches and token handling between callers and AppApi. The app config, the first
 * unfiltered coser page and up to 48 coser details are cached on first load and served afterward.
 * The discover feed and both scroll anchors are held only when callers save them. Account calls
 * read the stored token from UserPrefs and send it as a Bearer header, or return null or an empty
 * result when no token is stored.
 */
package com.valletra.app.data.repository

import android.os.Build
import com.valletra.app.data.local.UserPrefs
import com.valletra.app.data.model.AppConfig
import com.valletra.app.data.model.CoserDetail
import com.valletra.app.data.model.CoserItem
import com.valletra.app.data.model.FavoriteMutationResponse
import com.valletra.app.data.model.FavoritesResponse
import com.valletra.app.data.model.FeedItem
import com.valletra.app.data.model.HotVideoResponse
import com.valletra.app.data.model.LoginRequest
import com.valletra.app.data.model.LoginResponse
import com.valletra.app.data.model.NotificationDigestResponse
import com.valletra.app.data.model.PageResponse
import com.valletra.app.data.model.UserProfile
import com.valletra.app.data.network.AppApi

class AppRepository(
    private val api: AppApi,
    val prefs: UserPrefs
) {
    data class DiscoverCache(
        val items: List<FeedItem>,
        val page: Int,
        val hasMore: Boolean
    )

    private var cachedConfig: AppConfig? = null
    private var cachedDiscoverPage: Int = 0
    private var cachedDiscoverItems: List<FeedItem> = emptyList()
    private var cachedDiscoverHasMore: Boolean = true
    private var discoverScrollAnchor = ScrollAnchor()

    private var cachedCoserList: PageResponse<CoserItem>? = null
    private val cachedCoserDetails = LinkedHashMap<Int, CoserDetail>()
    private var coserScrollAnchor = ScrollAnchor()

    fun saveCachedDiscover(items: List<FeedItem>, page: Int, hasMore: Boolean) {
        cachedDiscoverItems = items
        cachedDiscoverPage = page
        cachedDiscoverHasMore = hasMore
    }

    fun peekCachedDiscover(): DiscoverCache? {
        // An empty list counts as no cache, so saving an empty page still makes this return null.
        if (cachedDiscoverItems.isEmpty()) return null
        return DiscoverCache(cachedDiscoverItems, cachedDiscoverPage, cachedDiscoverHasMore)
    }

    fun peekDiscoverScrollAnchor(): ScrollAnchor = discoverScrollAnchor
    fun saveDiscoverScrollAnchor(index: Int, offset: Int) {
        // A negative index or offset is clamped to 0, so (-3, 12) is stored as (0, 12).
        discoverScrollAnchor = ScrollAnchor(index.coerceAtLeast(0), offset.coerceAtLeast(0))
    }

    suspend fun getConfig(): AppConfig {
        // Only a successful load is cached; if api.getConfig throws, nothing is stored and the
        // next call retries.
        cachedConfig?.let { return it }
        val loaded = api.getConfig()
        cachedConfig = loaded
        return loaded
    }

    suspend fun getDiscover(page: Int = 1, perPage: Int = 20): PageResponse<FeedItem> {
        return api.getDiscover(page, perPage)
    }

    fun peekCachedCosers(): PageResponse<CoserItem>? = cachedCoserList
    fun peekCoserScrollAnchor(): ScrollAnchor = coserScrollAnchor
    fun saveCoserScrollAnchor(index: Int, offset: Int) {
        coserScrollAnchor = ScrollAnchor(index.coerceAtLeast(0), offset.coerceAtLeast(0))
    }

    suspend fun getCosers(
        page: Int = 1,
        perPage: Int = 24,
        keyword: String = ""
    ): PageResponse<CoserItem> {
        // Only page 1 with a blank keyword (empty or whitespace) reads and fills the cache;
        // searches and later pages always go to the API.
        if (keyword.isBlank() && page == 1) {
            cachedCoserList?.let { return it }
        }
        val loaded = api.getCosers(page, perPage, keyword)
        if (keyword.isBlank() && page == 1) {
            cachedCoserList = loaded
        }
        return loaded
    }

    fun replaceCachedCosers(
        items: List<CoserItem>,
        page: Int,
        perPage: Int,
        hasMore: Boolean,
        total: Int
    ) {
        // Overwrites whatever getCosers cached, so later blank-keyword page-1 calls return these
        // values instead of fetching.
        cachedCoserList = PageResponse(items, page, perPage, hasMore, total)
    }

    fun peekCachedCoserDetail(id: Int): CoserDetail? = cachedCoserDetails[id]

    suspend fun getCoserDetail(id: Int): CoserDetail {
        cachedCoserDetails[id]?.let { return it }
        val loaded = api.getCoserDetail(id)
        cachedCoserDetails[id] = loaded
        // Bound the cache by dropping the oldest inserted entry.
        if (cachedCoserDetails.size > 48) {
            // LinkedHashMap keeps insertion order, and cache hits return early without
            // reinserting, so the 49th distinct id evicts the earliest fetched one even if it was
            // read recently.
            cachedCoserDetails.keys.firstOrNull()?.let { cachedCoserDetails.remove(it) }
        }
        return loaded
    }

    suspend fun getHotVideos(): HotVideoResponse {
        // With no stored token the header argument is null; the call is still made.
        return api.getHotVideos(prefs.readToken()?.let { "Bearer $it" })
    }

    suspend fun getNotificationDigest(limit: Int = 6): NotificationDigestResponse {
        return api.getNotificationDigest(limit)
    }

    suspend fun login(username: String, password: String): LoginResponse {
        val response = api.login(
            LoginRequest(
                username = username.trim(),
                password = password,
                deviceName = "Android ${Build.MODEL}"
            )
        )
        // The token and VIP level are saved only after the API returns, so a thrown error leaves
        // prefs unchanged.
        prefs.saveToken(response.token)
        prefs.saveVipLevel(response.user.vipLevel)
        return response
    }

    suspend fun logout() {
        val token = prefs.readToken() ?: return
        // A failed server logout is swallowed, so the local token is still cleared.
        runCatching { api.logout(token.asBearer()) }
        prefs.clearToken()
    }

    suspend fun getMeOrNull(): UserProfile? {
        // Null means no stored token; an API failure still throws, and the VIP level is refreshed
        // only on success.
        val token = prefs.readToken() ?: return null
        val profile = api.getMe(token.asBearer())
        prefs.saveVipLevel(profile.vipLevel)
        return profile
    }

    suspend fun getFavoritesOrEmpty(): FavoritesResponse {
        val token = prefs.readToken() ?: return FavoritesResponse()
        return api.getFavorites(token.asBearer())
    }

    suspend fun setFavorite(postId: Int, add: Boolean): FavoriteMutationResponse? {
        // Returns null when logged out; add picks between the add and remove endpoints.
        val token = prefs.readToken() ?: return null
        return if (add) api.addFavorite(token.asBearer(), postId) else api.removeFavorite(token.asBearer(), postId)
    }

    private fun String.asBearer(): String = "Bearer $this"
}
