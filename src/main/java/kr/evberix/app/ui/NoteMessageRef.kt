package kr.evberix.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/**
 * The scope and host are captured, not arguments, so arity is 1. They precede the text, as in the
 * signature.
 */
internal class MessageRef21(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        showMessage(scope, snack, p1)
    }
}
