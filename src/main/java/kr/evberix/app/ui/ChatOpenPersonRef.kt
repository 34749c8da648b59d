/*
 * Acts as a function of a person id, handing that id and both captured state holders to openPerson
 * on each call.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState

internal class ChatOpenPersonRef(
    private val personIdDelegate: MutableState<String?>,
    private val routeDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        openPerson(personIdDelegate, routeDelegate, id)
    }
}
