/*
 * Keeps the login token, the favorite and liked video ids, the hot-video position and a per-day
 * quota record in one private SharedPreferences file. The token and both id sets are mirrored into
 * StateFlows seeded from storage at construction. Each write updates the file first and then the
 * flow, so observers see what was stored. Quota ids count only while the stored date string equals
 * the one the caller passes.
 */
package com.valletra.app.data.local

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What the app keeps on the device: the session, the hot videos' marks and the daily trial quota. */
class UserPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
    private val tokenState = MutableStateFlow(readToken())
    private val favoriteIds = MutableStateFlow(readSet(KEY_FAVORITES))
    private val likedIds = MutableStateFlow(readSet(KEY_LIKED))

    val token: StateFlow<String?> = tokenState
    val favoriteVideoIds: StateFlow<Set<String>> = favoriteIds
    val likedVideoIds: StateFlow<Set<String>> = likedIds

    /**
     * A blank stored token counts as no token.
     */
    fun readToken(): String? = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
        // Republishing through readToken means that saving a blank token publishes null.
        tokenState.value = readToken()
    }

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
        tokenState.value = null
    }

    fun saveVipLevel(level: Int) = prefs.edit().putInt(KEY_VIP_LEVEL, level).apply()

    fun toggleFavoriteVideo(id: String) = toggle(KEY_FAVORITES, id, favoriteIds)
    fun toggleLikedVideo(id: String) = toggle(KEY_LIKED, id, likedIds)

    fun readHotVideoIndex(): Int = prefs.getInt(KEY_HOT_INDEX, 0)
    fun saveHotVideoIndex(index: Int) = prefs.edit().putInt(KEY_HOT_INDEX, index).apply()

    /** Ids played on usageDate; a record of another date counts as none. */
    fun readDailyHotVideoPlayedIds(usageDate: String): Set<String> =
        if (prefs.getString(KEY_QUOTA_DATE, null) == usageDate) readSet(KEY_QUOTA_IDS) else emptySet()

    /**
     * Example: a limit of 3 with two ids played today gives 1; a limit below the played count
     * gives 0, never a negative number.
     */
    fun readRemainingDailyHotVideoQuota(usageDate: String, dailyLimit: Int): Int =
        (dailyLimit - readDailyHotVideoPlayedIds(usageDate).size).coerceAtLeast(0)

    /** Records videoId for usageDate; false once dailyLimit other ids were played that date. */
    fun consumeDailyHotVideoQuota(usageDate: String, dailyLimit: Int, videoId: String): Boolean {
        val played = readDailyHotVideoPlayedIds(usageDate)
        // Replaying an id already counted today costs nothing: with a limit of 3 and {a, b, c}
        // played, a still returns true and d returns false.
        if (videoId in played) return true
        if (played.size >= dailyLimit) return false
        // Date and ids are written together; on a new date played starts empty, so the stored set
        // restarts with just this id.
        prefs.edit().putString(KEY_QUOTA_DATE, usageDate).putStringSet(KEY_QUOTA_IDS, played + videoId).apply()
        return true
    }

    /**
     * toSet copies the stored set, so callers build new sets instead of changing the one the store
     * returned.
     */
    private fun readSet(key: String): Set<String> = prefs.getStringSet(key, null).orEmpty().toSet()

    private fun toggle(key: String, id: String, state: MutableStateFlow<Set<String>>) {
        val current = readSet(key)
        val next = if (id in current) current - id else current + id
        prefs.edit().putStringSet(key, next).apply()
        state.value = next
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_VIP_LEVEL = "vip_level"
        const val KEY_FAVORITES = "favorite_video_ids"
        const val KEY_LIKED = "liked_video_ids"
        const val KEY_HOT_INDEX = "hot_video_index"
        const val KEY_QUOTA_DATE = "hot_quota_date"
        const val KEY_QUOTA_IDS = "hot_quota_ids"
    }
}
