package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleTaskRef42(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, IeumViewModel::class.java, "toggleTask", "toggleTask(Ljava/lang/String;)V", 0
), (String) -> Unit {
    /**
     * The cast fails at call time unless the bound receiver is an IeumViewModel.
     */
    override fun invoke(p1: String) {
        (receiver as IeumViewModel).toggleTask(p1)
    }
}
