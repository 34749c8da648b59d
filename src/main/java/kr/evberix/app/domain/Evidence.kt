/*
 * Labelled detail tied to a person, with an optional source URL and check time.
 */
package kr.evberix.app.domain

data class Evidence(
    val label: String,
    val personId: String,
    val detail: String,
    val sourceUrl: String = "",
    val checkedAt: String = "",
)
