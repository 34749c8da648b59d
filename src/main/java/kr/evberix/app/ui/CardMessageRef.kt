/*
 * Turns a captured coroutine scope and snackbar host state into a one-argument function that
 * passes each message with them to showMessage.
 */
package kr.evberix.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class CardMessageRef(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(message: String) {
        showMessage(scope, snack, message)
    }
}
