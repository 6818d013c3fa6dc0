/*
 * Passes upstream pairs through CoserPageFilterCollector, so downstream collectors never receive a
 * pair whose total is zero or below.
 */
package com.valletra.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CoserPageFilterFlow(
    private val upstream: Flow<Pair<Int, Int>>
) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        upstream.collect(CoserPageFilterCollector(collector))
    }
}
