package kr.evberix.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The states are captured rather than bound, so arity is 1. They precede the id, as in the
 * signature.
 */
internal class OpenPersonRef50(
    private val personIdDelegate: MutableState<String?>,
    private val routeDelegate: MutableState<String?>,
) : FunctionReferenceImpl(
    1, Intrinsics.Kotlin::class.java, "openPerson", "IeumAppContent\$openPerson(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Ljava/lang/String;)V", 0
), (String) -> Unit {
    override fun invoke(p1: String) {
        IeumAppKt.`IeumAppContent$openPerson`(personIdDelegate, routeDelegate, p1)
    }
}
