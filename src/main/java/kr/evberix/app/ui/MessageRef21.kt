package kr.evberix.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The scope and host are captured, not arguments, so arity is 1. They precede the text, as in the
 * signature.
 */
internal class MessageRef21(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : FunctionReferenceImpl(
    1, Intrinsics.Kotlin::class.java, "message", "IeumAppContent\$message(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/material3/SnackbarHostState;Ljava/lang/String;)V", 0
), (String) -> Unit {
    override fun invoke(p1: String) {
        IeumAppKt.`IeumAppContent$message`(scope, snack, p1)
    }
}
