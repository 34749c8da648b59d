/*
 * Calls refreshAssistant on the receiver, cast to IeumViewModel on every invocation.
 */
package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel

internal class RefreshAssistantRef(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as IeumViewModel).refreshAssistant()
    }
}
