/*
 * Holds one question and its answer; by default it gets a newId id and starts pending.
 */
package kr.evberix.app.ui

import kr.evberix.app.domain.Answer
import kr.evberix.app.domain.newId

data class ChatExchange(
    val id: String = newId(), val question: String, val personId: String? = null,
    val answer: Answer? = null, val pending: Boolean = true, val retry: Boolean = false,
)
