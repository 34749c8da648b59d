/*
 * Wraps the person id and route state holders so that each call with an id goes to openPerson.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState

internal class HomeOpenPersonRef(
    private val personIdDelegate: MutableState<String?>,
    private val routeDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        openPerson(personIdDelegate, routeDelegate, id)
    }
}
