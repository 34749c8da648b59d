package kr.evberix.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Captures its arguments and forwards them, with the three integers it is invoked with, to contactsImported in ui/IeumApp.3.kt.
internal class IeumAppLambda88(
    val firstState: MutableState<Boolean>,
    val secondState: MutableState<String>,
    val thirdState: MutableState<Tab>,
    val scope: CoroutineScope,
    val snack: SnackbarHostState,
) : (Int, Int, Int) -> Unit {
    /**
     * The captured values go first and the three invocation integers last. Swapping either group
     * would no longer match the target's parameters.
     */
    override fun invoke(p1: Int, p2: Int, p3: Int): Unit =
        contactsImported(firstState, secondState, thirdState, scope, snack, p1, p2, p3)
}
