package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.Answer
import kr.evberix.app.domain.ChatTurn
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 5 is the four visible parameters plus the Continuation. The Boolean appears as Z in the
 * signature.
 */
internal class AskServerRef54(receiver: Any?) : FunctionReferenceImpl(
    5, receiver, IeumViewModel::class.java, "askServer", "askServer(Ljava/lang/String;Ljava/lang/String;ZLjava/util/List;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0
), suspend (String, String, Boolean, List<ChatTurn>) -> Answer {
    override suspend fun invoke(p1: String, p2: String, p3: Boolean, p4: List<ChatTurn>): Answer =
        (receiver as IeumViewModel).askServer(p1, p2, p3, p4)
}
