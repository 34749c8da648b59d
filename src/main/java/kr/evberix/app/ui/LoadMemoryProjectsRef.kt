package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import org.json.JSONObject
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 is the String parameter plus the Continuation listed in the signature string.
 */
internal class LoadMemoryProjectsRef(receiver: Any?) : FunctionReferenceImpl(
    2, receiver, IeumViewModel::class.java, "loadMemoryProjects", "loadMemoryProjects(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0
), suspend (String) -> List<JSONObject> {
    override suspend fun invoke(p1: String): List<JSONObject> =
        (receiver as IeumViewModel).loadMemoryProjects(p1)
}
