/*
 * Sends a question, person id, nvidia flag and earlier turns to the given session's server and
 * returns its answer.
 */
package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import kr.evberix.app.domain.Answer
import kr.evberix.app.domain.ChatTurn

/**
 * Builds a new client from the session's url and token on each call.
 */
internal suspend fun askServerCall(
    s: RemoteSession,
    question: String,
    personId: String?,
    nvidia: Boolean,
    history: List<ChatTurn>,
): Answer = RemoteClient(s.url, s.token).chat(question, personId, nvidia, history)
