package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.Answer
import kr.evberix.app.domain.ChatTurn

/**
 * A bound reference to askServer on the given view model; the person id may be null, as in
 * askServer.
 */
internal class AskServerRef54(private val receiver: Any?) : suspend (String, String?, Boolean, List<ChatTurn>) -> Answer {
    override suspend fun invoke(p1: String, p2: String?, p3: Boolean, p4: List<ChatTurn>): Answer =
        (receiver as IeumViewModel).askServer(p1, p2, p3, p4)
}
