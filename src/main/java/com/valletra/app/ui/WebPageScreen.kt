/*
 * Hosts a web page in a WebView under an app bar and keeps the app token and the site's cookie
 * session in step. Before a site page loads, the stored token is set as the auth cookie. After a
 * page finishes, that cookie is read back to set hasWebSession, and a different token is saved.
 * Logout clears both and reloads the page. WebPageScreen creates the MutableStates and hands the
 * same instances to the view client, the chrome client and the helpers here, which is how they
 * share progress. Those states cover load and per-page cleanup tracking, a popup WebView shown in
 * a dialog, and a full-screen custom view.
 */
package com.valletra.app.ui

import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.valletra.app.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The same name is used to write the cookie and to read it back after a page, so the two must
 * match.
 */
private const val AUTH_COOKIE = "app_token"


/**
 * Accepts only http or https with the exact domain or a subdomain of it. A host that merely ends
 * with the same letters, without the dot before them, is rejected. The lowercase call makes the
 * host check case-insensitive.
 */
private fun isSitePage(url: String): Boolean {
    val uri = Uri.parse(url)
    val host = uri.host.orEmpty().lowercase()
    return (uri.scheme == "http" || uri.scheme == "https") && (host == "cosmeitu.com" || host.endsWith(".cosmeitu.com"))
}

/** Site pages stay in the app's WebView; other hosts and schemes go to an external viewer. */
internal fun webPageScreenShouldStayInCurrentWebView(url: String): Boolean = isSitePage(url)

/**
 * Cookies are synced for exactly the pages that stay in the app.
 */
internal fun shouldSyncAuthCookie(url: String): Boolean = isSitePage(url)

/**
 * Sets the cookie for the URL's host with Path=/, so every path on that host sends it.
 * setAcceptCookie makes sure the store takes it, and flush persists it.
 */
internal fun injectAuthCookie(url: String, token: String) {
    CookieManager.getInstance().apply {
        setAcceptCookie(true)
        setCookie(url, "$AUTH_COOKIE=$token; Path=/")
        flush()
    }
}

/** Sign-in and registration pages: their navigation changes the web session. */
internal fun shouldEnsureAccountFormVisible(url: String): Boolean =
    isSitePage(url) && listOf("login", "register", "signup", "sign-in").any { url.contains(it, ignoreCase = true) }

/**
 * Session-changing navigation is the same set of sign-in and registration pages.
 */
internal fun shouldManageWebSessionNavigation(url: String): Boolean = shouldEnsureAccountFormVisible(url)

/** A signed-out popup event to a sign-in or registration page opens in a dialog. */
internal fun shouldOpenPopupDialog(url: String, currentHost: String?, isLoggedIn: Boolean, isPopupEvent: Boolean): Boolean =
    isPopupEvent && !isLoggedIn && shouldEnsureAccountFormVisible(url)

/** Registration is complete once the page has left the registration form for another site page. */
internal fun isRegistrationCompleteUrl(url: String, pageUrl: String?): Boolean =
    !pageUrl.isNullOrBlank() && pageUrl.trimEnd('/') != url.trimEnd('/') && isSitePage(pageUrl) &&
        !shouldEnsureAccountFormVisible(pageUrl)

/**
 * Only the path is checked, so a query is ignored. "/a/B.PNG?x=1" gives "png" and matches, while a
 * path with no dot gives "" and does not.
 */
internal fun looksLikeImageUrl(url: String): Boolean =
    Uri.parse(url).path.orEmpty().lowercase().substringAfterLast('.', "") in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

/** The site's images on its pages go through the app's own HTTP client. */
internal fun shouldUseAppMediaPipeline(url: String, request: WebResourceRequest?): Boolean =
    request != null && !request.isForMainFrame && request.method.equals("GET", ignoreCase = true) &&
        isSitePage(url) && looksLikeImageUrl(url)

/** Fetches rawUrl with the page as referer and the WebView's cookies; null when it fails. */
internal fun fetchRemoteAsset(client: OkHttpClient, rawUrl: String, referer: String, cookieHeader: String?): WebResourceResponse? =
    runCatching {
        // The Cookie header is added only when the WebView had a non-blank cookie string for the
        // URL.
        val request = Request.Builder().url(rawUrl).header("Referer", referer)
            .apply { if (!cookieHeader.isNullOrBlank()) header("Cookie", cookieHeader) }.build()
        // execute blocks the calling thread until a response arrives. runCatching turns network
        // errors into null.
        val response = client.newCall(request).execute()
        // Because runCatching's lambda is inline, this return leaves fetchRemoteAsset itself with
        // null.
        val body = response.body ?: return null
        WebResourceResponse(body.contentType()?.let { "${it.type}/${it.subtype}" } ?: "image/*", null, body.byteStream())
    }.getOrNull()

/**
 * The callback is read before the states are cleared so it can still be told afterwards. Clearing
 * the view removes the overlay AndroidView drawn at the end of the screen.
 */
internal fun exitFullScreen(fullScreenView: MutableState<View?>, fullScreenCallback: MutableState<WebChromeClient.CustomViewCallback?>) {
    val callback = fullScreenCallback.value
    fullScreenView.value = null
    fullScreenCallback.value = null
    callback?.onCustomViewHidden()
}

/**
 * The state is cleared first so the Dialog leaves the composition, and only then is the WebView
 * destroyed.
 */
internal fun webPageScreenDismissPopup(popupWebView: MutableState<WebView?>, popupTitle: MutableState<String>) {
    val popup = popupWebView.value
    popupWebView.value = null
    popupTitle.value = ""
    popup?.destroy()
}

/** Loads target in the main WebView, with the auth cookie when signed in; false when there is none. */
internal fun webPageScreenLoadInsideCurrentWebView(
    token: State<String?>,
    currentPageUrl: MutableState<String>,
    webViewRef: MutableState<WebView?>,
    lastCleanedPageUrl: MutableState<String>,
    lastCleanupRequestedUrl: MutableState<String>,
    lastRequestedLoadUrl: MutableState<String>,
    target: String
): Boolean {
    // Until the factory has stored the WebView this returns false and changes nothing.
    val webView = webViewRef.value ?: return false
    // The cookie is set only for a non-blank token and a site page.
    token.value?.takeIf { it.isNotBlank() && shouldSyncAuthCookie(target) }?.let { injectAuthCookie(target, it) }
    currentPageUrl.value = target
    // Resetting both cleanup markers lets the new page get its header and footer cleanup again.
    lastCleanedPageUrl.value = ""
    lastCleanupRequestedUrl.value = ""
    lastRequestedLoadUrl.value = target
    webView.loadUrl(target)
    return true
}

/** Opens target in the popup dialog when it is a popup event that the dialog takes. */
internal fun webPageScreenOpenPopupTarget(
    token: State<String?>,
    hasWebSession: MutableState<Boolean>,
    context: Context,
    popupWebView: MutableState<WebView?>,
    popupTitle: MutableState<String>,
    scope: CoroutineScope,
    logoutInProgress: MutableState<Boolean>,
    container: AppContainer,
    target: String,
    isPopupEvent: Boolean
): Boolean {
    // Refuses while a logout is running, and whenever shouldOpenPopupDialog rejects the target: a
    // non-popup event, an existing web session, or a URL that is not a site sign-in page.
    if (logoutInProgress.value || !shouldOpenPopupDialog(target, Uri.parse(target).host, hasWebSession.value, isPopupEvent)) return false
    // shouldOpenPopupDialog has already limited the target to site pages, so the token only goes
    // to the site.
    token.value?.takeIf { it.isNotBlank() }?.let { injectAuthCookie(target, it) }
    // An existing popup WebView is reused. A new one is stored in state, and that alone makes the
    // Dialog appear.
    val popup = popupWebView.value ?: WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        popupWebView.value = this
    }
    popupTitle.value = target
    popup.loadUrl(target)
    return true
}

/** Signs the current session out: the token and the site's cookies go, and the page reloads signed out. */
internal fun webPageScreenLogoutCurrentSession(
    scope: CoroutineScope,
    container: AppContainer,
    currentPageUrl: MutableState<String>,
    logoutInProgress: MutableState<Boolean>,
    hasWebSession: MutableState<Boolean>,
    webViewRef: MutableState<WebView?>,
    popupWebView: MutableState<WebView?>,
    popupTitle: MutableState<String>,
    lastCleanedPageUrl: MutableState<String>,
    lastCleanupRequestedUrl: MutableState<String>,
    lastRequestedLoadUrl: MutableState<String>
) {
    // Guards against a second logout. The flag stays set until webPageScreenHandlePageAuthState
    // sees the next finished page.
    if (logoutInProgress.value) return
    logoutInProgress.value = true
    // Set at once so the session counts as gone before logoutProfile returns; popup sign-in pages
    // can open again after the logout finishes.
    hasWebSession.value = false
    webPageScreenDismissPopup(popupWebView, popupTitle)
    // The reload waits for logoutProfile to return, and the cleanup markers are reset so the
    // reloaded page is cleaned again.
    scope.launch {
        logoutProfile(container.repository)
        lastCleanedPageUrl.value = ""
        lastCleanupRequestedUrl.value = ""
        lastRequestedLoadUrl.value = currentPageUrl.value
        webViewRef.value?.loadUrl(currentPageUrl.value)
    }
}

/** Runs the page cleanup once per page: the site's own header and footer, which the app's bars replace, go. */
internal fun webPageScreenRequestCleanup(
    currentPageUrl: MutableState<String>,
    lastCleanedPageUrl: MutableState<String>,
    lastCleanupRequestedUrl: MutableState<String>,
    view: WebView?,
    pageUrl: String?
) {
    // A blank or null pageUrl falls back to the current page URL.
    val page = pageUrl?.takeIf { it.isNotBlank() } ?: currentPageUrl.value
    // Skips pages already cleaned or with a script still pending, so each page runs the script at
    // most once until the markers are reset.
    if (view == null || page.isBlank() || page == lastCleanedPageUrl.value || page == lastCleanupRequestedUrl.value) return
    // Marked before the asynchronous script, so calls made before the result arrives are skipped.
    lastCleanupRequestedUrl.value = page
    view.evaluateJavascript("document.querySelectorAll('body > header, body > footer').forEach(function(e){e.remove();})") {
        // The page counts as cleaned only when the script's result comes back.
        lastCleanedPageUrl.value = page
    }
}

/** After a page: a finished logout ends; otherwise the page's auth cookie is the web session, and a new token is saved. */
internal fun webPageScreenHandlePageAuthState(
    scope: CoroutineScope,
    logoutInProgress: MutableState<Boolean>,
    hasWebSession: MutableState<Boolean>,
    token: State<String?>,
    container: AppContainer,
    pageUrl: String?
) {
    // The page that follows a logout only clears the flag. Its cookies are not read, so
    // hasWebSession stays false.
    if (logoutInProgress.value) {
        logoutInProgress.value = false
        return
    }
    if (pageUrl.isNullOrBlank() || !isSitePage(pageUrl)) return
    // Splits the header on ';' and takes the auth value: "a=1; app_token=xyz" gives "xyz". With no
    // such cookie the result is null.
    val pageToken = CookieManager.getInstance().getCookie(pageUrl).orEmpty().split(';')
        .map { it.trim() }.firstOrNull { it.startsWith("$AUTH_COOKIE=") }?.substringAfter('=')?.trim()
    // hasWebSession tracks only whether the cookie is present and non-blank.
    hasWebSession.value = !pageToken.isNullOrBlank()
    // The token is saved only when the page's value differs from the stored one, so an unchanged
    // cookie launches nothing.
    if (!pageToken.isNullOrBlank() && pageToken != token.value) {
        scope.launch { savePageFinishedToken(container, pageToken) }
    }
}

@Composable
fun WebPageScreen(title: String, url: String, onBack: () -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Kept as a State, not delegated, so the helpers read the current token when they run.
    val token = container.prefs.token.collectAsState()
    val currentTitle = remember { mutableStateOf(title) }
    val currentPageUrl = remember { mutableStateOf(url) }
    val lastCleanedPageUrl = remember { mutableStateOf("") }
    val lastCleanupRequestedUrl = remember { mutableStateOf("") }
    val lastRequestedLoadUrl = remember { mutableStateOf(url) }
    val fullScreenView = remember { mutableStateOf<View?>(null) }
    val fullScreenCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    // Starts as true whenever a token exists; the first finished site page then corrects it from
    // the cookie.
    val hasWebSession = remember { mutableStateOf(token.value != null) }
    val popupWebView = remember { mutableStateOf<WebView?>(null) }
    val popupTitle = remember { mutableStateOf("") }
    val logoutInProgress = remember { mutableStateOf(false) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val httpErrorRetryCount = remember { mutableIntStateOf(0) }
    val registerHandled = remember { mutableStateOf(false) }

    // Back first leaves full screen, then goes back in the WebView history, and only then calls
    // onBack.
    BackHandler {
        val webView = webViewRef.value
        when {
            fullScreenView.value != null -> exitFullScreen(fullScreenView, fullScreenCallback)
            webView != null && webView.canGoBack() -> webView.goBack()
            else -> onBack()
        }
    }
    // Passes the lifecycle's pause and resume on to the WebView, which pauses or resumes its page
    // processing.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> webViewRef.value?.onPause()
                Lifecycle.Event.ON_RESUME -> webViewRef.value?.onResume()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Serves as the effect's dispose handle; the DisposableEffect needs one as its result.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = backIcon)
                Text(currentTitle.value, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // factory runs once for this AndroidView, so later recompositions do not reload the
            // page.
            AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // With multiple windows on, window.open and target links reach the chrome
                    // client instead of loading in place.
                    settings.setSupportMultipleWindows(true)
                    webViewClient = HotProfileWebViewClient(
                        scope, container, currentPageUrl, logoutInProgress, hasWebSession, webViewRef, popupWebView, popupTitle,
                        lastCleanedPageUrl, lastCleanupRequestedUrl, lastRequestedLoadUrl, token, context, httpErrorRetryCount,
                        shouldAutoReturnToProfile = shouldEnsureAccountFormVisible(url), url = url, onBack = onBack,
                        registerHandled = registerHandled,
                    )
                    webChromeClient = WebPageChromeClient(
                        currentTitle, currentPageUrl, lastCleanedPageUrl, lastCleanupRequestedUrl, fullScreenView, fullScreenCallback,
                        context, token, hasWebSession, popupWebView, popupTitle, scope, logoutInProgress, container, webViewRef,
                        lastRequestedLoadUrl,
                    )
                    // The ref is stored before the first load, so helpers that need the WebView
                    // can find it once callbacks start.
                    webViewRef.value = this
                    // The cookie is set before loadUrl, so the first request of a site page
                    // already carries the token.
                    token.value?.takeIf { shouldSyncAuthCookie(url) }?.let { injectAuthCookie(url, it) }
                    loadUrl(url)
                }
            })
        }
        // Drawn last inside the Box, so the full-screen view covers the bar and the page.
        fullScreenView.value?.let { view -> AndroidView(factory = { view }, modifier = Modifier.fillMaxSize()) }
    }
    // The dialog exists exactly while a popup WebView is held in state.
    popupWebView.value?.let { popup ->
        Dialog(onDismissRequest = { webPageScreenDismissPopup(popupWebView, popupTitle) }) {
            // Keyed on the popup, so a different popup WebView gets its own dispose handle.
            DisposableEffect(popup) { PopupDisposable(popupWebView, popupTitle) }
            Surface {
                Column {
                    Text(popupTitle.value, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The popup is shown at a fixed 480 dp height inside the dialog.
                    AndroidView(factory = { popup }, modifier = Modifier.fillMaxWidth().height(480.dp))
                }
            }
        }
    }
}
