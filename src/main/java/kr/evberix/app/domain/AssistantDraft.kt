/*
 * Holds one assistant-written text for a card and a person, with its supporting evidence.
 */
package kr.evberix.app.domain

data class AssistantDraft(
    val id: String,
    val cardId: String,
    val personId: String,
    val mode: String,
    val text: String,
    val evidence: List<Evidence>,
    val saved: Boolean = false,
)
