/*
 * Routes navigation and resource loading for an in-app WebView, sharing Compose state (page URL,
 * cleanup markers, session flags, retry counter) with the hosting screen and updating it from
 * WebView callbacks. Main-frame link clicks go through ordered checks: some are left to the
 * WebView, some go to an external activity, and some are loaded through a shared helper after the
 * auth cookie is written. Requests accepted by a media filter are fetched with the app's image
 * HTTP client. Main-frame 502/503 errors get delayed reloads. When a page finishes, the client may
 * return to the profile after registration, and otherwise adjusts styling and requests cleanup.
 */
package com.valletra.app.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.compose.runtime.State
import kotlinx.coroutines.launch

/**
 * Every MutableState here belongs to the caller, and this client both reads and writes it. The url
 * parameter is the screen's starting URL; the registration check in onPageFinished compares it
 * with each loaded page.
 */
internal class HotProfileWebViewClient(
  private val scope: kotlinx.coroutines.CoroutineScope,
  private val container: com.valletra.app.AppContainer,
  private val currentPageUrl: androidx.compose.runtime.MutableState<String>,
  private val logoutInProgress: androidx.compose.runtime.MutableState<Boolean>,
  private val hasWebSession: androidx.compose.runtime.MutableState<Boolean>,
  private val webViewRef: androidx.compose.runtime.MutableState<android.webkit.WebView?>,
  private val popupWebView: androidx.compose.runtime.MutableState<android.webkit.WebView?>,
  private val popupTitle: androidx.compose.runtime.MutableState<String>,
  private val lastCleanedPageUrl: androidx.compose.runtime.MutableState<String>,
  private val lastCleanupRequestedUrl: androidx.compose.runtime.MutableState<String>,
  private val lastRequestedLoadUrl: androidx.compose.runtime.MutableState<String>,
  private val token: State<String?>,
  private val context: android.content.Context,
  private val httpErrorRetryCount: androidx.compose.runtime.MutableIntState,
  private val shouldAutoReturnToProfile: Boolean,
  private val url: String,
  private val onBack: () -> Unit,
  private val registerHandled: androidx.compose.runtime.MutableState<Boolean>
) : WebViewClient() {
  /**
   * Returning true cancels the WebView's own load because this client handled it, while false lets
   * the WebView proceed. The checks run in order and the first match decides.
   */
  override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: WebResourceRequest?): Boolean {
    val nextUrl = request?.url?.toString().orEmpty()
    // Navigations inside iframes are never intercepted, so embedded content loads untouched.
    if (request != null && !request.isForMainFrame) {
      return false
    }
    if (nextUrl.isBlank() || nextUrl.startsWith("javascript:", ignoreCase = true)) {
      return false
    }
    if (nextUrl.startsWith("", ignoreCase = true)) {
      webPageScreenLogoutCurrentSession(
        scope = scope,
        container = container,
        currentPageUrl = currentPageUrl,
        logoutInProgress = logoutInProgress,
        hasWebSession = hasWebSession,
        webViewRef = webViewRef,
        popupWebView = popupWebView,
        popupTitle = popupTitle,
        lastCleanedPageUrl = lastCleanedPageUrl,
        lastCleanupRequestedUrl = lastCleanupRequestedUrl,
        lastRequestedLoadUrl = lastRequestedLoadUrl
      )
      // The navigation is cancelled while the logout helper takes over the session and WebView
      // state.
      return true
    }
    // This catches a jump within the same document. For example, current ".../a#top" and next
    // ".../a#faq" both reduce to ".../a", so the WebView scrolls in place without resetting
    // cleanup state. Next ".../a" without a "#" does not match.
    if (
      currentPageUrl.value.substringBefore("#") == nextUrl.substringBefore("#") &&
      nextUrl.contains("#")
    ) {
      return false
    }
    // blob: and data: URLs stay in the WebView. Other schemes such as tel: or mailto: go to
    // ACTION_VIEW, and runCatching swallows the exception when no app can handle them; the
    // navigation is cancelled either way.
    if (!(nextUrl.startsWith("http://", ignoreCase = true) || nextUrl.startsWith("https://", ignoreCase = true))) {
      if (nextUrl.startsWith("blob:", ignoreCase = true) || nextUrl.startsWith("data:", ignoreCase = true)) {
        return false
      }
      runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(nextUrl)))
      }
      return true
    }
    // http(s) links that the helper rejects open outside the app in the same way.
    if (!webPageScreenShouldStayInCurrentWebView(nextUrl)) {
      runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(nextUrl)))
      }
      return true
    }
    // From here the target stays in this WebView. Both cleanup markers are cleared so the previous
    // page's cleanup record does not carry over to the new URL.
    currentPageUrl.value = nextUrl
    lastCleanedPageUrl.value = ""
    lastCleanupRequestedUrl.value = ""
    // The token is written as a cookie before the load, and only when it is present and the helper
    // accepts the URL.
    val authCookie = token.value
    if (!authCookie.isNullOrBlank() && shouldSyncAuthCookie(nextUrl)) {
      injectAuthCookie(nextUrl, authCookie)
    }
    // view.url is the page still loaded, not the target.
    val currentLoadedUrl = view?.url.orEmpty()
    if (currentLoadedUrl.contains("valletra_app_session", ignoreCase = true)) {
      return false
    }
    // A false result lets the WebView load the target itself; otherwise the helper's return value
    // becomes the result.
    if (!shouldManageWebSessionNavigation(nextUrl)) {
      return false
    }
    return webPageScreenLoadInsideCurrentWebView(
      token = token,
      currentPageUrl = currentPageUrl,
      webViewRef = webViewRef,
      lastCleanedPageUrl = lastCleanedPageUrl,
      lastCleanupRequestedUrl = lastCleanupRequestedUrl,
      lastRequestedLoadUrl = lastRequestedLoadUrl,
      target = nextUrl
    )
  }

  /**
   * Matching requests are fetched with the current page as referer and with the CookieManager
   * cookies for that URL. A null result falls back to normal WebView networking.
   */
  override fun shouldInterceptRequest(view: android.webkit.WebView?, request: WebResourceRequest?): WebResourceResponse? {
    val requestUrl = request?.url?.toString().orEmpty()
    if (!shouldUseAppMediaPipeline(requestUrl, request)) {
      return super.shouldInterceptRequest(view, request)
    }
    return fetchRemoteAsset(
      client = container.coilImageClient,
      rawUrl = requestUrl,
      referer = currentPageUrl.value,
      cookieHeader = android.webkit.CookieManager.getInstance().getCookie(requestUrl)
    ) ?: super.shouldInterceptRequest(view, request)
  }

  /**
   * Only main-frame 502/503 errors are retried, at most twice per page, because onPageFinished
   * resets the counter. Trace: the first 503 sets the count to 1 and reloads after 1500 ms, the
   * second sets it to 2, and a third gets no retry. A missing errorResponse yields code 0, which
   * is never retried.
   */
  override fun onReceivedHttpError(
    view: android.webkit.WebView?,
    request: WebResourceRequest?,
    errorResponse: WebResourceResponse?
  ) {
    super.onReceivedHttpError(view, request, errorResponse)
    val code = errorResponse?.statusCode ?: 0
    if (
      request?.isForMainFrame == true &&
      (code == 502 || code == 503) &&
      httpErrorRetryCount.intValue < 2
    ) {
      httpErrorRetryCount.intValue += 1
      view?.postDelayed({
        // The true argument clears the disk cache as well as the in-memory one before the reload.
        view.clearCache(true)
        view.reload()
      }, 1500)
    }
  }

  /**
   * This fires once the new page's content first becomes visible, before onPageFinished, so
   * cleanup can be requested early. A blank pageUrl leaves currentPageUrl unchanged.
   */
  override fun onPageCommitVisible(view: android.webkit.WebView?, pageUrl: String?) {
    super.onPageCommitVisible(view, pageUrl)
    pageUrl?.takeIf { it.isNotBlank() }?.let { currentPageUrl.value = it }
    webPageScreenRequestCleanup(
      currentPageUrl = currentPageUrl,
      lastCleanedPageUrl = lastCleanedPageUrl,
      lastCleanupRequestedUrl = lastCleanupRequestedUrl,
      view = view,
      pageUrl = pageUrl
    )
  }

  override fun onPageFinished(view: android.webkit.WebView?, pageUrl: String?) {
    super.onPageFinished(view, pageUrl)
    // Any finished page restores the full retry allowance for the next error.
    httpErrorRetryCount.intValue = 0
    pageUrl?.takeIf { it.isNotBlank() }?.let { currentPageUrl.value = it }
    webPageScreenHandlePageAuthState(
      scope = scope,
      logoutInProgress = logoutInProgress,
      hasWebSession = hasWebSession,
      token = token,
      container = container,
      pageUrl = pageUrl
    )
    val loadedUrl = pageUrl.orEmpty()
    // This runs at most once per client because of registerHandled. It compares the starting url
    // with the loaded page. When it matches, the screen closes via onBack and the styling and
    // cleanup steps below are skipped.
    if (shouldAutoReturnToProfile && !registerHandled.value && isRegistrationCompleteUrl(url, pageUrl)) {
      val siteCookies = android.webkit.CookieManager.getInstance().getCookie("https://www.site.example/".trimEnd(*charArrayOf()))
      val token = siteCookies.orEmpty().split(*charArrayOf())
        .map { it.trim() }
        .firstOrNull { it.startsWith("") || it.startsWith("app_token=") }
        ?.substringAfter('=')
        ?.trim()
      // The token is saved and the profile fetched in the background. Any failure other than
      // coroutine cancellation clears the saved token, so a token that fails this check is not
      // kept.
      if (!token.isNullOrBlank()) {
        scope.launch {
          runCatching { container.prefs.saveToken(token); container.repository.getMeOrNull() }
            .onFailure { if (it !is kotlinx.coroutines.CancellationException) container.prefs.clearToken() }
        }
      }
      registerHandled.value = true
      onBack()
      return
    }
    // Image URLs get a black backdrop and all other pages white.
    view?.setBackgroundColor(if (looksLikeImageUrl(loadedUrl)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    // The script forces login and register containers and inputs visible. It lifts each form
    // container by 35% of the on-screen keyboard inset, capped at 72px: an inset of 300 gives 105,
    // capped to 72, and an inset of 100 gives 35. Bottom padding is the inset plus 20px. The
    // window.__pjAccountFormBound flag binds resize and focus listeners once per document, so
    // repeated finishes do not stack them. A focused field is restyled and scrolled into view
    // after 140 ms.
    if (shouldEnsureAccountFormVisible(loadedUrl) && view != null) {
      view.evaluateJavascript(
        """
        (function() {
          function containsAccountForm(node) {
            return !!(node && node.querySelector && node.querySelector('#loginform, #registerform, .sign-form form, .zib-sign-in form, input[name="username"], input[name="user_login"], input[name="user_email"], input[type="password"]'));
          }
          function findContainer(node) {
            if (!node) return null;
            var current = node;
            while (current && current !== document.body) {
              if (containsAccountForm(current)) {
                return current;
              }
              current = current.parentElement;
            }
            return node.closest ? node.closest('#login, .login, .wp-login-php, .zib-sign-in, .sign-form, .login-form, .register-form, .sign-box, .box-body, .modal-dialog, .modal-content') : null;
          }
          function styleContainer(node, keyboardInset) {
            if (!node) return;
            var lift = keyboardInset > 0 ? Math.min(72, Math.round(keyboardInset * 0.35)) : 0;
            node.style.display = 'block';
            node.style.visibility = 'visible';
            node.style.opacity = '1';
            node.style.position = 'relative';
            node.style.top = '0';
            node.style.marginTop = '0';
            node.style.transform = 'translateY(-' + lift + 'px)';
            node.style.transition = 'transform 180ms ease, padding-bottom 180ms ease';
            node.style.maxHeight = 'calc(100vh - 12px)';
            node.style.overflowY = 'auto';
            node.style.webkitOverflowScrolling = 'touch';
            node.style.paddingBottom = Math.max(20, keyboardInset + 20) + 'px';
            node.style.scrollMarginBottom = Math.max(24, keyboardInset + 24) + 'px';
          }
          function styleInput(node) {
            if (!node) return;
            node.style.display = 'block';
            node.style.visibility = 'visible';
            node.style.opacity = '1';
            node.style.color = '#333333';
            node.style.backgroundColor = '#ffffff';
          }
          function getKeyboardInset() {
            if (!window.visualViewport) return 0;
            return Math.max(0, window.innerHeight - window.visualViewport.height - window.visualViewport.offsetTop);
          }
          function apply() {
            var inset = getKeyboardInset();
            document.querySelectorAll('#login, #wpbody, .login, .wp-login-php, .zib-sign-in, .sign-form').forEach(function(w) {
              w.style.display = 'block';
              w.style.visibility = 'visible';
              w.style.opacity = '1';
              w.style.background = '#ffffff';
            });
            document.querySelectorAll('#loginform, #registerform, .sign-form form, .zib-sign-in form, .login-form, .register-form').forEach(function(form) {
              styleContainer(findContainer(form) || form, inset);
            });
            document.querySelectorAll('#loginform input, #registerform input, .login-form input, .register-form input, .sign-form input, .zib-sign-in input').forEach(styleInput);
          }
          apply();
          if (!window.__pjAccountFormBound) {
            window.__pjAccountFormBound = true;
            if (window.visualViewport) {
              window.visualViewport.addEventListener('resize', apply);
              window.visualViewport.addEventListener('scroll', apply);
            }
            window.addEventListener('resize', apply);
            document.addEventListener('focusin', function(event) {
              var target = event.target;
              if (!target || !/INPUT|TEXTAREA|SELECT/.test(target.tagName)) return;
              styleContainer(findContainer(target) || target.form || target, getKeyboardInset());
              setTimeout(function() {
                if (!target.scrollIntoView) return;
                try {
                  target.scrollIntoView({block:'center', inline:'nearest', behavior:'smooth'});
                } catch (e) {
                  target.scrollIntoView(true);
                }
              }, 140);
            }, true);
          }
        })();
        """.trimIndent(),
        null
      )
    }
    // Request cleanup once the page has finished loading.
    webPageScreenRequestCleanup(
      currentPageUrl = currentPageUrl,
      lastCleanedPageUrl = lastCleanedPageUrl,
      lastCleanupRequestedUrl = lastCleanupRequestedUrl,
      view = view,
      pageUrl = pageUrl
    )
  }
}
