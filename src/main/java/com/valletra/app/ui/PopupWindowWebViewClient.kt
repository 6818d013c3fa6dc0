/*
 * Handles navigation inside a popup WebView by sending each URL elsewhere instead of letting the
 * popup show it. All three callbacks pass their URL to forwardToMainWindow. That method first
 * tries to open the URL as a popup target, then tries to load it in the main WebView, and
 * otherwise starts an external view activity. The Compose states are shared with the owning screen
 * and are mostly just handed on to those helpers. The lastForwardedTarget field is shared across
 * callbacks, so a URL seen by shouldOverrideUrlLoading and again by onPageStarted is acted on only
 * once.
 */
package com.valletra.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.valletra.app.AppContainer

import kotlinx.coroutines.CoroutineScope

class PopupWindowWebViewClient(
    private val isUserGesture: Boolean,
    private val token: State<String?>,
    private val hasWebSession: MutableState<Boolean>,
    private val context: Context,
    private val popupWebView: MutableState<WebView?>,
    private val popupTitle: MutableState<String>,
    private val scope: CoroutineScope,
    private val logoutInProgress: MutableState<Boolean>,
    private val container: AppContainer,
    private val currentPageUrl: MutableState<String>,
    private val webViewRef: MutableState<WebView?>,
    private val lastCleanedPageUrl: MutableState<String>,
    private val lastCleanupRequestedUrl: MutableState<String>,
    private val lastRequestedLoadUrl: MutableState<String>
) : WebViewClient() {
    /**
     * Last target acted on. It starts empty, and blank targets return before the comparison, so
     * the empty start value never matches.
     */
    private var lastForwardedTarget: String = ""

    /**
     * Returns true when the target was taken elsewhere, so callers stop the popup's own load. It
     * returns false for blank or about:blank targets, or when the in-place load below reports
     * false.
     */
    private fun forwardToMainWindow(target: String): Boolean {
        val normalizedTarget = target.trim()
        // Empty and about:blank targets are not forwarded; the popup keeps them.
        if (
            normalizedTarget.isBlank() ||
            normalizedTarget.equals("about:blank", ignoreCase = true)
        ) {
            return false
        }

        // The same target reported again by a later callback counts as already handled.
        if (lastForwardedTarget == normalizedTarget) {
            return true
        }

        // Without a user gesture, the popup-dialog route is tried first with isPopupEvent true. If
        // that open fails, the target is already recorded, and the attempt below runs again with
        // isPopupEvent false.
        if (!isUserGesture && shouldOpenPopupDialog(
                normalizedTarget,
                currentHost = token.value,
                isLoggedIn = hasWebSession.value,
                isPopupEvent = true
            )
        ) {
            val opened = webPageScreenOpenPopupTarget(
                token = token,
                hasWebSession = hasWebSession,
                context = context,
                popupWebView = popupWebView,
                popupTitle = popupTitle,
                scope = scope,
                logoutInProgress = logoutInProgress,
                container = container,
                target = normalizedTarget,
                isPopupEvent = true
            )
            lastForwardedTarget = normalizedTarget
            if (opened) return true
        }

        // The second attempt counts as a popup event only when the popup came from a user gesture.
        val opened = webPageScreenOpenPopupTarget(
            token = token,
            hasWebSession = hasWebSession,
            context = context,
            popupWebView = popupWebView,
            popupTitle = popupTitle,
            scope = scope,
            logoutInProgress = logoutInProgress,
            container = container,
            target = normalizedTarget,
            isPopupEvent = isUserGesture
        )
        if (opened) {
            lastForwardedTarget = normalizedTarget
            return true
        }

        // The target is recorded before the fallbacks, so later callbacks for the same URL return
        // true without loading it again.
        lastForwardedTarget = normalizedTarget
        // If the in-place load returns false, that value reaches the caller, and onPageStarted
        // then lets the popup keep loading.
        if (webPageScreenShouldStayInCurrentWebView(normalizedTarget)) {
            return webPageScreenLoadInsideCurrentWebView(
                token = token,
                currentPageUrl = currentPageUrl,
                webViewRef = webViewRef,
                lastCleanedPageUrl = lastCleanedPageUrl,
                lastCleanupRequestedUrl = lastCleanupRequestedUrl,
                lastRequestedLoadUrl = lastRequestedLoadUrl,
                target = normalizedTarget
            )
        }
        // Any exception from startActivity is swallowed, for example when no app handles the URI,
        // and the target still counts as handled.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalizedTarget)))
        }
        return true
    }

    /**
     * A null request becomes an empty string, which returns false and lets the WebView load
     * normally.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return forwardToMainWindow(request?.url?.toString().orEmpty())
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Stops the popup's own load once the URL has been sent elsewhere.
        if (forwardToMainWindow(url.orEmpty())) {
            view?.stopLoading()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The result is ignored. If onPageStarted already forwarded this URL, the repeat check
        // returns at once.
        forwardToMainWindow(url.orEmpty())
    }
}
