/*
 * Forwards a pair to the wrapped collector only when its second value (total) is above zero, so an
 * empty list is never passed on.
 */
package com.valletra.app.ui

import kotlinx.coroutines.flow.FlowCollector

class CoserPageFilterCollector(
    private val collector: FlowCollector<Pair<Int, Int>>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (_, total) = value
        if (total > 0) collector.emit(value)
    }
}
