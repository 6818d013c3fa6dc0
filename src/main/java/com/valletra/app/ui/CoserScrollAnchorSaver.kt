/*
 * Saves each emitted pair through the repository as the Coser scroll anchor. The first value and
 * the second value are saved in the order they are emitted.
 */
package com.valletra.app.ui

import com.valletra.app.data.repository.AppRepository
import kotlinx.coroutines.flow.FlowCollector

internal class CoserScrollAnchorSaver(
    private val repo: AppRepository
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        repo.saveCoserScrollAnchor(value.first, value.second)
    }
}
