/*
 * A saved list position: the first visible item's index and its scroll offset, both 0 by default.
 */
package com.valletra.app.data.repository

data class ScrollAnchor(val index: Int = 0, val offset: Int = 0)
