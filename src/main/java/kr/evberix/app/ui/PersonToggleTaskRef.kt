package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel

internal class ToggleTaskRef42(private val receiver: Any?) : (String) -> Unit {
    /**
     * The cast fails at call time unless the bound receiver is an IeumViewModel.
     */
    override fun invoke(p1: String) {
        (receiver as IeumViewModel).toggleTask(p1)
    }
}
