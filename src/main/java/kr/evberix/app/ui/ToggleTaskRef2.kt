package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleTaskRef2(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, IeumViewModel::class.java, "toggleTask", "toggleTask(Ljava/lang/String;)V", 0
), (String) -> Unit {
    /**
     * Throws if the bound receiver is null or not an IeumViewModel.
     */
    override fun invoke(p1: String) {
        (receiver as IeumViewModel).toggleTask(p1)
    }
}
