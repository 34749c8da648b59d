/*
 * Suggested person id, candidate people and a review flag, defaulting to null, none and false.
 */
package kr.evberix.app.domain

data class ContactMatch(
    val suggestedId: String? = null,
    val candidates: List<Person> = emptyList(),
    val requiresReview: Boolean = false,
)
