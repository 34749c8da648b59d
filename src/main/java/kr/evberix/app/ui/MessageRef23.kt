package kr.evberix.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Only the message text is a call argument. The scope and snackbar host are captured and passed
 * ahead of it.
 */
internal class MessageRef23(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : FunctionReferenceImpl(
    1, Intrinsics.Kotlin::class.java, "message", "IeumAppContent\$message(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/material3/SnackbarHostState;Ljava/lang/String;)V", 0
), (String) -> Unit {
    override fun invoke(p1: String) {
        IeumAppKt.`IeumAppContent$message`(scope, snack, p1)
    }
}
