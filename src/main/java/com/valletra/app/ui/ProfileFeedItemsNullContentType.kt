/*
 * Content-type function that returns null for any item, so all items share one type.
 */
package com.valletra.app.ui

object ProfileFeedItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
