package kr.evberix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kr.evberix.app.domain.Answer
import kr.evberix.app.domain.AssistantDraft

/** 질문과 답변 목록, 그리고 대기 중인 질문을 보관합니다. */
class ChatConversation {
    /**
     * These are snapshot state, so additions and reassignments recompose readers. A null prompt
     * means nothing is waiting.
     */
    val exchanges = mutableStateListOf<ChatExchange>()
    var pendingPrompt by mutableStateOf<String?>(null)

    /** Clears the shown exchanges and any question still waiting to be sent. */
    fun reset() {
        exchanges.clear()
        pendingPrompt = null
    }

    /**
     * Starts a new conversation from an assistant card. A prepared draft becomes the first, already
     * answered exchange, with its evidence as the sources; without one the chat starts empty.
     */
    fun start(draft: AssistantDraft?) {
        reset()
        if (draft != null) {
            exchanges.add(ChatExchange(question = "이 카드로 더 묻기", personId = draft.personId, answer = Answer(draft.text, draft.evidence), pending = false))
        }
    }
}
