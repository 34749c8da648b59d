/*
 * A no-argument action that holds one target tab together with the shared tab, history, person,
 * route and snackbar state, and runs chooseTab with all of them on each call.
 */
package kr.evberix.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Captures its arguments and forwards them to chooseTab in ui/IeumAppState.kt.
internal class ChooseTabAction(
    val currentTab: Tab,
    val tabHistory: MutableState<List<Tab>>,
    val tab: MutableState<Tab>,
    val personId: MutableState<String?>,
    val route: MutableState<String>,
    val scope: CoroutineScope,
    val snack: SnackbarHostState,
) : () -> Unit {
    /**
     * currentTab is fixed at construction, so each tab choice needs its own instance.
     */
    override fun invoke(): Unit =
        chooseTab(currentTab, tabHistory, tab, personId, route, scope, snack)
}
