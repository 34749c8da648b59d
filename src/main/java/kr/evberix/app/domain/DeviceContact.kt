/*
 * Device contact; key and name are required, other fields default to empty strings.
 */
package kr.evberix.app.domain

data class DeviceContact(
    val key: String,
    val name: String,
    val phone: String = "",
    val email: String = "",
    val organization: String = "",
    val role: String = "",
)
