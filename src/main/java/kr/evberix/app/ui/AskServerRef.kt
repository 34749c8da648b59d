package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.Answer
import kr.evberix.app.domain.ChatTurn

/**
 * A bound reference to askServer on the given view model; the person id may be null, as in
 * askServer.
 */
internal class AskServerRef(private val receiver: Any?) : suspend (String, String?, Boolean, List<ChatTurn>) -> Answer {
    override suspend fun invoke(question: String, personId: String?, nvidia: Boolean, history: List<ChatTurn>): Answer =
        (receiver as IeumViewModel).askServer(question, personId, nvidia, history)
}
