package kr.evberix.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The context, scope and snackbar host are captured and passed ahead of the URL. Only the URL
 * counts toward arity 1.
 */
internal class OpenUrlRef29(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : FunctionReferenceImpl(
    1, Intrinsics.Kotlin::class.java, "openUrl", "IeumAppContent\$openUrl(Landroid/content/Context;Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/material3/SnackbarHostState;Ljava/lang/String;)V", 0
), (String) -> Unit {
    override fun invoke(p1: String) {
        IeumAppKt.`IeumAppContent$openUrl`(context, scope, snack, p1)
    }
}
