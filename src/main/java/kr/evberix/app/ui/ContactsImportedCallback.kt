package kr.evberix.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Captures its arguments and forwards them, with the three integers it is invoked with, to contactsImported in ui/IeumAppCallbacks.kt.
internal class ContactsImportedCallback(
    val contactImportDelegate: MutableState<Boolean>,
    val routeDelegate: MutableState<String>,
    val tabDelegate: MutableState<Tab>,
    val scope: CoroutineScope,
    val snack: SnackbarHostState,
) : (Int, Int, Int) -> Unit {
    /**
     * The captured values go first and the three invocation integers last. Swapping either group
     * would no longer match the target's parameters.
     */
    override fun invoke(added: Int, updated: Int, skipped: Int): Unit =
        contactsImported(contactImportDelegate, routeDelegate, tabDelegate, scope, snack, added, updated, skipped)
}
