/*
 * Forwards each id to toggleTask, casting the receiver to IeumViewModel per call.
 */
package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel

internal class HomeToggleTaskRef(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(id: String) {
        (receiver as IeumViewModel).toggleTask(id)
    }
}
