package kr.evberix.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Three captured values go before the URL argument, following the parameter order in the signature
 * string. Arity stays 1.
 */
internal class OpenUrlRef5(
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
