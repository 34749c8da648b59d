/*
 * Immutable record tying a person id to an organization, source and recording time.
 */
package kr.evberix.app.domain

data class Membership(
    val personId: String,
    val organization: String,
    val sourceId: String,
    val recordedAt: String,
)
