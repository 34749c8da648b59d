/*
 * Binds an Android context, a coroutine scope and snackbar host state into a function of a URL,
 * and passes all four values to openUrl on each call.
 */
package kr.evberix.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class DialogOpenUrlRef(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(url: String) {
        openUrl(context, scope, snack, url)
    }
}
