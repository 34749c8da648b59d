/*
 * An immutable value that bundles a URL, token, user ID, email and integer revision.
 */
package kr.evberix.app.data

data class RemoteSession(val url: String, val token: String, val userId: String, val email: String, val revision: Int)
