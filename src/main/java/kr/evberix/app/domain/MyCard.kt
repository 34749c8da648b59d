/*
 * Plain contact card value; every field defaults to an empty string.
 */
package kr.evberix.app.domain

data class MyCard(
    val name: String = "",
    val organization: String = "",
    val role: String = "",
    val phone: String = "",
    val email: String = "",
)
