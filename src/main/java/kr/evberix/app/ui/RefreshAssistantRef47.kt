package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0: the bound receiver is the only input.
 */
internal class RefreshAssistantRef47(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, IeumViewModel::class.java, "refreshAssistant", "refreshAssistant()V", 0
), () -> Unit {
    override fun invoke() {
        (receiver as IeumViewModel).refreshAssistant()
    }
}
