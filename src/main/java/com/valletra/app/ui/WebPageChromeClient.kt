/*
 * Handles WebView browser-chrome events and mirrors them into shared Compose state. Page titles go
 * into currentTitle. Fullscreen views and their callback are stored in fullScreenView and
 * fullScreenCallback for the UI to display. Popup window requests get a fresh WebView with a
 * PopupWindowWebViewClient that receives the same shared state. Once load progress reaches 35, the
 * page URL is handed to webPageScreenRequestCleanup together with the cleanup-tracking states.
 */
package com.valletra.app.ui

import android.content.Context
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valletra.app.AppContainer
import kotlinx.coroutines.CoroutineScope

class WebPageChromeClient(
    private val currentTitle: MutableState<String>,
    private val currentPageUrl: MutableState<String>,
    private val lastCleanedPageUrl: MutableState<String>,
    private val lastCleanupRequestedUrl: MutableState<String>,
    private val fullScreenView: MutableState<View?>,
    private val fullScreenCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    private val context: Context,
    private val token: State<String?>,
    private val hasWebSession: MutableState<Boolean>,
    private val popupWebView: MutableState<WebView?>,
    private val popupTitle: MutableState<String>,
    private val scope: CoroutineScope,
    private val logoutInProgress: MutableState<Boolean>,
    private val container: AppContainer,
    private val webViewRef: MutableState<WebView?>,
    private val lastRequestedLoadUrl: MutableState<String>
) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // Null or blank titles are ignored, so the previously shown title stays in place.
        title?.takeIf { it.isNotBlank() }?.let { currentTitle.value = it }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        if (view == null) return
        // Only one fullscreen view is kept, so a second request is dismissed at once through its
        // own callback rather than left waiting.
        if (fullScreenView.value != null) {
            callback?.onCustomViewHidden()
            return
        }
        (view.parent as? ViewGroup)?.removeView(view)
        fullScreenView.value = view
        fullScreenCallback.value = callback
    }

    override fun onHideCustomView() {
        // Clearing is delegated to exitFullScreen, which is given both the stored view and the
        // stored callback.
        exitFullScreen(fullScreenView, fullScreenCallback)
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Without a WebViewTransport in the message there is nowhere to hand a popup, and
        // returning false reports that no window was created.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        val popup = WebView(context).apply {
            // The popup gets JavaScript and DOM storage enabled independently of the main
            // WebView's settings.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = PopupWindowWebViewClient(
                isUserGesture = isUserGesture,
                token = token,
                hasWebSession = hasWebSession,
                context = context,
                popupWebView = popupWebView,
                popupTitle = popupTitle,
                scope = scope,
                logoutInProgress = logoutInProgress,
                container = container,
                currentPageUrl = currentPageUrl,
                webViewRef = webViewRef,
                lastCleanedPageUrl = lastCleanedPageUrl,
                lastCleanupRequestedUrl = lastCleanupRequestedUrl,
                lastRequestedLoadUrl = lastRequestedLoadUrl
            )
        }
        // The transport must carry the new WebView before the message is sent, because sending it
        // delivers the popup to the requesting page.
        transport.webView = popup
        resultMsg.sendToTarget()
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Every progress event at or above 35 issues a request, so several calls for the same page
        // are normal.
        if (newProgress >= 35) {
            webPageScreenRequestCleanup(
                currentPageUrl = currentPageUrl,
                lastCleanedPageUrl = lastCleanedPageUrl,
                lastCleanupRequestedUrl = lastCleanupRequestedUrl,
                view = view,
                pageUrl = view?.url
            )
        }
    }
}
