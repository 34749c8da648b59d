/*
 * Snapshot of the assistant's cards, settings and briefing status. Every field has an empty
 * default, so AssistantFeed() is a valid empty state.
 */
package kr.evberix.app.domain

import org.json.JSONObject

data class AssistantFeed(
    val cards: List<AssistantCard> = emptyList(),
    val settings: JSONObject = JSONObject(),
    val checkedAt: String = "",
    val error: String = "",
    val briefing: JSONObject? = null,
    val briefingRefreshing: Boolean = false,
    val briefingError: String = "",
)
