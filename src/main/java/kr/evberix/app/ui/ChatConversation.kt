package kr.evberix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 질문과 답변 목록, 그리고 대기 중인 질문을 보관합니다. */
class ChatConversation {
    /**
     * These are snapshot state, so additions and reassignments recompose readers. A null prompt
     * means nothing is waiting.
     */
    val exchanges = mutableStateListOf<ChatExchange>()
    var pendingPrompt by mutableStateOf<String?>(null)
}
