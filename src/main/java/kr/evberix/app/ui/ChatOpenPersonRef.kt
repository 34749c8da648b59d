package kr.evberix.app.ui

import androidx.compose.runtime.MutableState

/**
 * Only the id counts toward arity 1. The captured states go first, matching the signature string's
 * order.
 */
internal class OpenPersonRef53(
    private val personIdDelegate: MutableState<String?>,
    private val routeDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        openPerson(personIdDelegate, routeDelegate, p1)
    }
}
