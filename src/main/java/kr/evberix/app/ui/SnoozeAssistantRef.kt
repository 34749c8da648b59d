package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel

internal class SnoozeAssistantRef45(private val receiver: Any?) : (String) -> Unit {
    /**
     * The cast fails at call time unless the receiver is an IeumViewModel.
     */
    override fun invoke(p1: String) {
        (receiver as IeumViewModel).snoozeAssistant(p1)
    }
}
