package kr.evberix.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Captures its arguments and forwards them to a lambda compiled into IeumAppKt.
class IeumAppLambda56(
    val currentTab: String,
    val tabHistory: MutableState<List<String>>,
    val tab: MutableState<String>,
    val personId: MutableState<String?>,
    val route: MutableState<String?>,
    val scope: CoroutineScope,
    val snack: SnackbarHostState,
) : () -> Unit {
    /**
     * The captured values are passed in this exact order, which must match the target's parameter
     * list. It takes no arguments of its own.
     */
    override fun invoke(): Unit =
        IeumAppKt.`$r8$lambda$k4ICBa8kPjQL3_WLzcjh3QoT_WU`(currentTab, tabHistory, tab, personId, route, scope, snack)
}
