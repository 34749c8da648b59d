/*
 * Stores the person id and route state holders and gives openPerson those two plus the id from
 * each invocation.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState

internal class PeopleOpenPersonRef(
    private val personIdDelegate: MutableState<String?>,
    private val routeDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        openPerson(personIdDelegate, routeDelegate, id)
    }
}
