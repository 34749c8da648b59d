package kr.evberix.app.domain

/**
 * An Assistant card, decoded from one JSON object of the feed.
 */
data class AssistantCard(
    val id: String,
    val kind: String,
    val personId: String,
    val title: String,
    val subtitle: String,
    val reason: String,
    val action: String,
    val status: String = "suggested",
    val background: String = "sea",
    val evidence: List<Evidence> = emptyList(),
    val sourceUrl: String = "",
    val checkedAt: String = "",
    val taskId: String = "",
)
