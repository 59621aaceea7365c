/*
 * Each Unit the collected flow emits triggers a reload through the view model's load().
 */
package qa.tab.walkietalkie.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelDetailLoadCollector(private val viewModel: ChannelDetailViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
                viewModel.load()
    }
}
