/*
 * Casts the receiver to IeumViewModel per call and passes the id to snoozeAssistant.
 */
package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel

internal class SnoozeAssistantRef(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(id: String) {
        (receiver as IeumViewModel).snoozeAssistant(id)
    }
}
