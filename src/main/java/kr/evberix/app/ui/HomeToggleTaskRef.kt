package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel

internal class ToggleTaskRef2(private val receiver: Any?) : (String) -> Unit {
    /**
     * Throws if the bound receiver is null or not an IeumViewModel.
     */
    override fun invoke(p1: String) {
        (receiver as IeumViewModel).toggleTask(p1)
    }
}
