/*
 * Saves each emitted pair through the repository as the Discover scroll anchor. The first and
 * second values are stored as given, in emission order.
 */
package com.valletra.app.ui

import com.valletra.app.data.repository.AppRepository
import kotlinx.coroutines.flow.FlowCollector

internal class DiscoverScrollAnchorSaver(
    private val repo: AppRepository
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        repo.saveDiscoverScrollAnchor(value.first, value.second)
    }
}
