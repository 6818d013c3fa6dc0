/*
 * Exercises the app container's repository and preferences directly, with no UI, against the
 * StubApiServer that the shared lazy value starts. The checks cover content paging and which reads
 * are served again from cache, sign-in failures and trimming, favourites and stale-token handling,
 * per-date play counting, and the rules HotVideoIndexCollector applies when a video index is
 * emitted. Identity checks (assertSame) separate a cached answer from a new request that happens
 * to return equal data.
 */
package com.valletra.app

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.valletra.app.data.model.HotVideoAccess
import com.valletra.app.data.model.HotVideoItem
import com.valletra.app.ui.HotVideoIndexCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * Placed before the field initializers, so the server runs and its URL is set before the
     * container is first read.
     */
    init { stubServer }

    private val container = ApplicationProvider.getApplicationContext<CosmeituApp>().container
    private val repo = container.repository
    private val prefs = container.prefs

    /**
     * Runs the block to completion and returns the message of whatever it threw, or null if it
     * succeeded.
     */
    private fun failure(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull()?.message }

    @Test
    fun readsTheSiteContentAndCachesWhatItShould() = runBlocking {
        assertEquals("${SITE}register", repo.getConfig().registerUrl)
        val discover = repo.getDiscover(page = 2)
        // With 20 items per page, page 2 of 28 posts starts at post 21, holds 28 − 20 = 8 items
        // and has no more, because 2 × 20 ≥ 28.
        assertEquals(listOf(21, 8, false, 28), listOf(discover.items.first().id, discover.items.size, discover.hasMore, discover.total))
        val first = repo.getCosers()
        // A second call with the same arguments must return the same cached instance rather than a
        // new request.
        assertSame(first, repo.getCosers())
        assertEquals(listOf("Dora"), repo.getCosers(keyword = "frieren").items.map { it.name })
        assertEquals(4, repo.getCosers(page = 2).items.size)
        // Coser detail is cached only after it has been fetched, and the cached copy is the
        // fetched instance.
        assertNull(repo.peekCachedCoserDetail(3))
        assertEquals(listOf("Makima set 3", "Frieren set 4"), repo.getCoserDetail(3).works.map { it.title })
        assertSame(repo.getCoserDetail(3), repo.peekCachedCoserDetail(3))
        // The digest is ordered newest first by publish time, so a limit of 2 gives the two latest
        // posts.
        assertEquals(listOf(28, 27), repo.getNotificationDigest(limit = 2).items.map { it.id })
        val hot = repo.getHotVideos()
        assertEquals(HotVideoAccess(dailyLimit = 10), hot.access)
        assertEquals("${SITE}video/1.mp4", hot.items.first().url)
    }

    @Test
    fun signsInKeepsFavouritesAndSignsOut() = runBlocking {
        assertEquals("请输入用户名和密码", failure { repo.login("alice", "") })
        assertEquals("用户名或密码错误", failure { repo.login("alice", "nope") })
        assertNull(prefs.readToken())
        assertNull(repo.getMeOrNull())
        assertEquals(0, repo.getFavoritesOrEmpty().items.size)
        // Without a session, setFavorite gives null instead of throwing.
        assertNull(repo.setFavorite(5, add = true))
        // The server compares usernames exactly, so signing in with spaces around the name
        // succeeds only if the repository trims it first.
        val token = repo.login(" alice ", "alice-pass").token
        assertEquals(token, prefs.readToken())
        assertEquals("Alice", repo.getMeOrNull()!!.displayName)
        assertEquals(10, repo.getHotVideos().access.dailyLimit)
        assertTrue(repo.setFavorite(5, add = true)!!.favorited)
        assertEquals(listOf(1, 2, 5), repo.getFavoritesOrEmpty().items.map { it.id })
        assertFalse(repo.setFavorite(1, add = false)!!.favorited)
        assertEquals(listOf(2, 5), repo.getFavoritesOrEmpty().items.map { it.id })
        repo.logout()
        assertNull(prefs.readToken())
        prefs.saveToken(token)
        // A token the server no longer knows must surface the server's expired-session message
        // instead of being treated as signed out.
        assertEquals("登录已失效，请重新登录", failure { repo.getMeOrNull() })
        assertEquals("登录已失效，请重新登录", failure { repo.getHotVideos() })
        // Logout must clear the local token even when the server refuses the stale session.
        repo.logout()
        assertNull(prefs.readToken())
    }

    @Test
    fun dailyQuotaCountsEachVideoOncePerDate() {
        // With a limit of 2, playing the same id again is allowed and does not use another play,
        // so one play remains.
        assertTrue(prefs.consumeDailyHotVideoQuota("2026-12-01", 2, "a"))
        assertTrue(prefs.consumeDailyHotVideoQuota("2026-12-01", 2, "a"))
        assertEquals(1, prefs.readRemainingDailyHotVideoQuota("2026-12-01", 2))
        assertTrue(prefs.consumeDailyHotVideoQuota("2026-12-01", 2, "b"))
        // A third distinct id on the same date is refused, and only the two accepted ids are
        // recorded.
        assertFalse(prefs.consumeDailyHotVideoQuota("2026-12-01", 2, "c"))
        assertEquals(setOf("a", "b"), prefs.readDailyHotVideoPlayedIds("2026-12-01"))
        assertEquals(0, prefs.readRemainingDailyHotVideoQuota("2026-12-01", 2))
        // Each date is counted separately, so the next date starts empty and accepts the id
        // refused earlier.
        assertEquals(emptySet<String>(), prefs.readDailyHotVideoPlayedIds("2026-12-02"))
        assertTrue(prefs.consumeDailyHotVideoQuota("2026-12-02", 2, "c"))
    }

    @Test
    fun quotaGatePassesVipAndReplaysAndBlocksTheVideoPastTheLimit() = runBlocking {
        val videos = mutableStateOf((0..2).map { HotVideoItem(id = "v$it") })
        val access = mutableStateOf(HotVideoAccess(dailyLimit = 1))
        val played = mutableStateOf(emptySet<String>())
        val blocked = mutableStateOf<String?>(null)
        val dialog = mutableStateOf(false)
        val remaining = mutableIntStateOf(-1)
        // The same played state is passed in two argument positions.
        val gate = HotVideoIndexCollector(container, videos, access, played, blocked, dialog, remaining, played)
        // With a limit of 1, the first video uses the only play, leaving 0, and its index is
        // saved.
        gate.emit(0)
        assertEquals(listOf(setOf("v0"), 0, 0), listOf(played.value, remaining.intValue, prefs.readHotVideoIndex()))
        // A second distinct video is over the limit, so it is blocked, the dialog opens and the
        // saved index stays at 0.
        gate.emit(1)
        assertEquals(listOf("v1", true, 0), listOf(blocked.value, dialog.value, prefs.readHotVideoIndex()))
        // Returning to an already played video clears the block and the dialog.
        gate.emit(0)
        assertEquals(listOf(null, false, 0), listOf(blocked.value, dialog.value, prefs.readHotVideoIndex()))
        // VIP and unlimited access both let an unplayed video through, save its index and add
        // nothing to the played set; the index is reset before the next case.
        for (vip in listOf(HotVideoAccess(isVip = true), HotVideoAccess(unlimited = true))) {
            access.value = vip
            gate.emit(2)
            assertEquals(listOf(null, false, 2, setOf("v0")), listOf(blocked.value, dialog.value, prefs.readHotVideoIndex(), played.value))
            prefs.saveHotVideoIndex(0)
        }
        // Index 9 is past the three videos, so the saved index must stay unchanged.
        gate.emit(9)
        assertEquals(0, prefs.readHotVideoIndex())
    }
}
