package com.valletra.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 只把 DiscoverPageFilterCollector 放行的值交给下游的 Flow。 */
class FilterFlow(
    private val source: Flow<Pair<Int, Int>>,
) : Flow<Pair<Int, Int>> {
    /**
     * A new DiscoverPageFilterCollector wraps the downstream collector on every collect call.
     */
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        source.collect(
            DiscoverPageFilterCollector(
                collector,
            )
        )
    }
}
