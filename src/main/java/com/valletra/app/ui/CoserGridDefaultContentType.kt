/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.valletra.app.ui

object CoserGridDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
