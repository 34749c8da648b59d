/*
 * Holds one known contact's record; PeopleSearch matches questions against its name, with titles
 * stripped, and prefers people whose organization the question also mentions.
 */
package kr.evberix.app.domain

/**
 * Only name is required; every other field defaults to empty, and id calls newId() whenever none
 * is passed.
 */
data class Person(
    val id: String = newId(),
    val name: String,
    val organization: String = "",
    val role: String = "",
    val phone: String = "",
    val email: String = "",
    val context: String = "",
    val topics: List<String> = emptyList(),
    val socialUrl: String = "",
    val businessCardPhotoIds: List<String> = emptyList(),
    val contactSourceKeys: List<String> = emptyList(),
)
