/*
 * Dismisses the popup WebView through the shared helper, passing its state and title, when the
 * enclosing Compose effect is disposed.
 */
package com.valletra.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class PopupDisposable(
  private val popupWebView: androidx.compose.runtime.MutableState<android.webkit.WebView?>,
  private val popupTitle: androidx.compose.runtime.MutableState<String>
) : DisposableEffectResult {
  override fun dispose() {
    webPageScreenDismissPopup(popupWebView, popupTitle)
  }
}
