/*
 * Drives MainActivity end to end under Robolectric through a Compose test rule, with every network
 * call answered by the StubApiServer whose address the top-level lazy value writes into the
 * valletra.api.base.url system property when first touched. Screens are checked through semantics
 * text and content descriptions, while plain Android views that the Compose tree does not expose
 * (WebView, VideoView) are found by walking the window's view hierarchy and inspected through
 * Robolectric shadows. Several tests also read the app container's repository and prefs to confirm
 * caching, saved scroll anchors, the daily video count and token removal. The lazy server is built
 * once per JVM and shared by every test class that touches it, so the sessions and favourites held
 * in its memory are shared too.
 */
package com.valletra.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.VideoView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import stubs.StubApiServer

/** Starts the stand-in API server once and points the app's base URL setting at it. */
val stubServer by lazy { StubApiServer().also { System.setProperty("valletra.api.base.url", it.url) } }

/**
 * Prefix that every loaded page and video URL below is expected to start with; the server rewrites
 * data values beginning with "/" onto its configured web_url, so these assertions hold only while
 * that web_url equals this value.
 */
const val SITE = "https://www.cosmeitu.com/"

/**
 * Minimal request object for calling WebViewClient callbacks by hand: always a GET with a gesture,
 * no headers and no redirect, and a main-frame request unless the caller passes false.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * NATIVE graphics mode lets the first test draw the real window into a bitmap instead of blank
 * pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * Reading the lazy value starts the server and sets the base URL property when the test object
     * is constructed, which is before the rule launches the activity that reads it.
     */
    init { stubServer }

    /**
     * Launches a fresh MainActivity for each test and gives access to both its Compose tree and
     * its ActivityScenario, which the video test uses to recreate it.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Declared as a getter, so rule.activity is read only when a test uses it, after the rule has
     * launched the activity.
     */
    private val container get() = (rule.activity.application as CosmeituApp).container

    /**
     * Polls the merged tree until at least one node shows the text (or contains it when substring
     * is true) and fails the test after 10 000 ms.
     */
    private fun await(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Checks once without waiting, so callers use it only after awaiting something that should
     * already have replaced the text.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * Depth-first walk that checks the given view before its children and visits children in index
     * order; for example decor → FrameLayout → WebView yields a one-element list holding the
     * WebView.
     */
    private fun <T : View> find(type: Class<T>, view: View = rule.activity.window.decorView): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { find(type, group.getChildAt(it)) } } ?: emptyList())

    /**
     * Waits for the "返回" button as the sign that the web screen is up; single() fails if the
     * hierarchy holds no WebView or more than one.
     */
    private fun webView(): WebView {
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("返回").fetchSemanticsNodes().isNotEmpty() }
        return find(WebView::class.java).single()
    }

    /**
     * Assumes exactly one scrollable node on screen and scrolls it until a node with the text has
     * been composed, so later clicks can reach items below the fold.
     */
    private fun show(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /**
     * Waiting for idle after the click lets the previous screen recompose before the caller's next
     * lookup.
     */
    private fun back() {
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForIdle()
    }

    @Test
    fun startsWithBottomBarAndEachTabOpens() {
        await("Clip 1")
        // An empty substring matches every node that has text, and the unmerged tree keeps each
        // Text separate, so this gathers every visible string individually.
        val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        println("Screen texts: $texts")
        val decor = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist there.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        listOf("热门", "发现", "Coser", "我的").forEach { assertTrue(texts.contains(it)) }
        rule.onNodeWithText("发现").performClick()
        await("Raiden set 1")
        rule.onNodeWithText("Coser").performClick()
        await("Aki")
        rule.onNodeWithText("我的").performClick()
        await("用户名")
        rule.onNodeWithText("热门").performClick()
        await("Clip 1")
    }

    @Test
    fun discoverPagesSearchesKeepsPlaceAndOpensWeb() {
        rule.onNodeWithText("发现").performClick()
        await("Raiden set 1")
        // Scrolling near the end of the first page makes the screen request page 2; with the
        // server's default of 20 per page and 28 posts, the cache reaching 28 means the 8
        // remaining items were appended.
        rule.onNode(hasScrollAction()).performScrollToIndex(19)
        rule.waitUntil(10_000) { container.repository.peekCachedDiscover()?.items?.size == 28 }
        rule.onNodeWithText("搜索文章标题或摘要...").performTextInput("mikasa")
        await("Mikasa set 21")
        assertTrue(gone("Raiden set 1"))
        rule.onNodeWithText("mikasa").performTextReplacement("nothing here")
        await("没有找到相符的内容")
        rule.onNodeWithText("nothing here").performTextReplacement("")
        rule.onNodeWithContentDescription("刷新").performClick()
        // After the search is cleared, a refresh must drop the appended page and leave only the 20
        // items of page 1.
        rule.waitUntil(10_000) { container.repository.peekCachedDiscover()?.items?.size == 20 }
        rule.onNode(hasScrollAction()).performScrollToIndex(6)
        rule.waitForIdle()
        // The anchor is saved while scrolling; it must be past the top for the equality check
        // after the tab round trip to prove anything.
        val anchor = container.repository.peekDiscoverScrollAnchor()
        assertTrue(anchor.index > 0)
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("发现").performClick()
        await("Miku set 9")
        // Coming back to the tab must neither reset nor move the saved position.
        assertEquals(anchor, container.repository.peekDiscoverScrollAnchor())
        rule.onNodeWithText("Miku set 9").performClick()
        assertEquals("${SITE}post/9.html", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun coserPagesSearchesOpensDetailAndArticle() {
        rule.onNodeWithText("Coser").performClick()
        await("Aki")
        // As on the discover tab, waiting for 28 cached cosers proves a second page was fetched
        // and appended to the first.
        rule.onNode(hasScrollAction()).performScrollToIndex(23)
        rule.waitUntil(10_000) { container.repository.peekCachedCosers()?.items?.size == 28 }
        rule.onNodeWithText("搜索 Coser 标题或名字...").performTextInput("frieren")
        await("Dora as Frieren")
        assertTrue(gone("Aki"))
        rule.onNodeWithText("frieren").performTextReplacement("nobody")
        await("没有找到相符的 Coser")
        rule.onNodeWithText("nobody").performTextReplacement("")
        await("Bai")
        // Opening a coser shows a detail screen with the "打开原文" action and that coser's works;
        // back() must return to the list.
        rule.onNodeWithText("Bai").performClick()
        await("打开原文")
        await("Bai as Hu Tao")
        back()
        await("Aki")
        rule.onNodeWithText("Chen").performClick()
        await("Makima set 3")
        rule.onNodeWithText("Makima set 3").performClick()
        assertEquals("${SITE}post/3.html", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun hotVideosPlayWithinTheDailyQuotaAndKeepMarks() {
        // Starting on the hot tab plays the first clip, which already uses one of the 10 daily
        // plays the server grants an anonymous user.
        await("今日剩余 9 次")
        val player = find(VideoView::class.java).single()
        assertEquals(ShadowVideoView.START, shadowOf(player).currentVideoState)
        assertEquals("${SITE}video/1.mp4", shadowOf(player).videoURIString)
        rule.onNodeWithContentDescription("点赞").performClick()
        rule.onNodeWithContentDescription("收藏").performClick()
        // Recreating the activity checks that the like and favourite marks survive, because the
        // content descriptions change to their "已…" forms only when the state is restored.
        rule.activityRule.scenario.recreate()
        await("Clip 1")
        rule.onNodeWithContentDescription("已点赞").assertExists()
        rule.onNodeWithContentDescription("已收藏").assertExists()
        val pager = rule.onNode(hasScrollAction())
        // Each newly shown clip uses one play: after page p the remaining count is 9 − p, reaching
        // 0 on page 9 once clips 0–9 have all played.
        for (page in 1..9) {
            pager.performScrollToIndex(page)
            await("今日剩余 ${9 - page} 次")
        }
        // Going back to a clip already played today must not be blocked, even though no plays are
        // left.
        pager.performScrollToIndex(3)
        await("Clip 4")
        assertTrue(gone("今日试看已满"))
        // Page 10 is an eleventh distinct clip, so it is refused; the blocked text appears twice
        // while the dialog is open and once after "知道了" closes it.
        pager.performScrollToIndex(10)
        await("知道了")
        assertEquals(2, rule.onAllNodesWithText("今日试看已满").fetchSemanticsNodes().size)
        rule.onNodeWithText("知道了").performClick()
        rule.waitForIdle()
        assertEquals(1, rule.onAllNodesWithText("今日试看已满").fetchSemanticsNodes().size)
        // Exactly the ten distinct clips played are recorded for the current usage date.
        assertEquals(10, container.prefs.readDailyHotVideoPlayedIds(com.valletra.app.ui.currentUsageDate()).size)
    }

    @Test
    fun profileSignsInShowsCollectionsAndLinksThenSignsOut() {
        // 2048 bytes in the cache folder should be reported as 2048 / 1024 = 2.0 KB.
        File(rule.activity.cacheDir, "img.bin").writeBytes(ByteArray(2048))
        rule.onNodeWithText("我的").performClick()
        show("清空缓存")
        await("当前缓存 2.0 KB")
        rule.onNodeWithText("清空缓存").performClick()
        await("当前缓存 0 B")
        assertEquals("缓存已清空 🌸", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("注册").performClick()
        val register = webView()
        assertEquals("${SITE}register", shadowOf(register).lastLoadedUrl)
        // Reporting the site root as finished must close the register page and bring back the
        // sign-in form.
        shadowOf(register).webViewClient.onPageFinished(register, SITE)
        await("用户名")
        rule.onNodeWithText("登录").performClick()
        await("请输入用户名和密码")
        rule.onNodeWithText("用户名").performTextInput("alice")
        rule.onNodeWithText("密码").performTextInput("wrong")
        rule.onNodeWithText("登录").performClick()
        await("用户名或密码错误")
        rule.onNodeWithText("密码").performTextReplacement("alice-pass")
        rule.onNodeWithText("登录").performClick()
        // Level and favourite count come from alice's entry in the server data, which starts with
        // two favourites.
        await("等级 Lv.3 · 收藏 2")
        show("分享 APP")
        rule.onNodeWithText("分享 APP").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload needs API 33 or higher, so Robolectric must run at
        // that SDK or above.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("来 Cosmeitu 看 Cosplay ${SITE}app", share.getStringExtra(Intent.EXTRA_TEXT))
        // Each button must open the web screen at its page under SITE and hand control back
        // through the back button.
        for ((button, url) in listOf("Hu Tao set 2" to "post/2.html", "会员中心" to "user", "开通 VIP" to "vip")) {
            show(button)
            rule.onNodeWithText(button).performClick()
                assertEquals(SITE + url, shadowOf(webView()).lastLoadedUrl)
            back()
        }
        show("退出登录")
        rule.onNodeWithText("退出登录").performClick()
        await("用户名")
        // Signing out must clear both the saved token and the session cookie set for the site.
        assertNull(container.prefs.readToken())
        assertNull(CookieManager.getInstance().getCookie(SITE))
    }

    @Test
    fun webScreenCarriesTheSessionAndRunsItsClients() {
        // Logging in through the repository saves the token, so the web screen opened next must
        // carry it as the app_token cookie.
        val token = runBlocking { container.repository.login("bob", "bob-pass").token }
        rule.onNodeWithText("发现").performClick()
        await("Raiden set 1")
        rule.onNodeWithText("Raiden set 1").performClick()
        val web = webView()
        assertEquals("${SITE}post/1.html", shadowOf(web).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie("${SITE}post/1.html").contains("app_token=$token"))
        val chrome = shadowOf(web).webChromeClient
        chrome.onReceivedTitle(web, "Page title")
        await("Page title")
        var hidden = 0
        val fullScreen = View(rule.activity)
        // The callback only counts calls, so the assertion after hiding can check it ran exactly
        // once.
        chrome.onShowCustomView(fullScreen, WebChromeClient.CustomViewCallback { hidden++ })
        rule.waitForIdle()
        assertTrue(fullScreen.isAttachedToWindow)
        chrome.onHideCustomView()
        rule.waitForIdle()
        assertEquals(false to 1, fullScreen.isAttachedToWindow to hidden)
        val transport = web.WebViewTransport()
        // Under the WebView window contract, the Message carries a WebViewTransport that the
        // client fills with the new WebView; returning true says a window is being created.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        val popup = transport.webView
        // The popup must not load the URL itself: it reports the URL as handled and the main
        // WebView loads it instead.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("${SITE}post/3.html")))
        assertEquals("${SITE}post/3.html", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // Three main-frame 502s, with the main looper advanced 2 s after each so any delayed retry
        // can run, must lead to exactly two reload calls.
        repeat(3) {
            client.onReceivedHttpError(web, request("${SITE}post/3.html"), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", emptyMap(), null))
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        }
        assertEquals(2, shadowOf(web).reloadInvocations)
    }
}
