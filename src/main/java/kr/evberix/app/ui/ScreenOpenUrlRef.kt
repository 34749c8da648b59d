/*
 * Keeps a context, a coroutine scope and snackbar host state, and on each call passes them with
 * the given URL to openUrl as a single-argument function.
 */
package kr.evberix.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ScreenOpenUrlRef(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(url: String) {
        openUrl(context, scope, snack, url)
    }
}
