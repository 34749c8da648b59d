/*
 * Result of a contact import: resulting people plus added, updated and skipped counts.
 */
package kr.evberix.app.domain

data class ContactImportResult(
    val people: List<Person>,
    val added: Int,
    val updated: Int,
    val skipped: Int = 0,
)
