package kr.evberix.app.ui

import androidx.compose.runtime.MutableState

/**
 * No receiver is bound. Both states are captured and go before the id, which is the single counted
 * parameter.
 */
internal class OpenPersonRef36(
    private val personIdDelegate: MutableState<String?>,
    private val routeDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        openPerson(personIdDelegate, routeDelegate, p1)
    }
}
