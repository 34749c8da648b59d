package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SnoozeAssistantRef45(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, IeumViewModel::class.java, "snoozeAssistant", "snoozeAssistant(Ljava/lang/String;)V", 0
), (String) -> Unit {
    /**
     * The cast fails at call time unless the receiver is an IeumViewModel.
     */
    override fun invoke(p1: String) {
        (receiver as IeumViewModel).snoozeAssistant(p1)
    }
}
