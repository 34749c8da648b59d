/*
 * Holds a coroutine scope and snackbar host state and sends every message it is invoked with to
 * showMessage along with them.
 */
package kr.evberix.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class NoteMessageRef(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(message: String) {
        showMessage(scope, snack, message)
    }
}
