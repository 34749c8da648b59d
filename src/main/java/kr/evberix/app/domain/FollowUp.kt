/*
 * Dated task for a person; the id comes from newId, and the note link is optional.
 */
package kr.evberix.app.domain

data class FollowUp(
    val id: String = newId(),
    val personId: String,
    val title: String,
    val due: String,
    val completed: Boolean = false,
    val noteId: String = "",
)
