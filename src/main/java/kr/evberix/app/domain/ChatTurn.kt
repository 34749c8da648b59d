/*
 * Holds one chat message as a role string plus its content.
 */
package kr.evberix.app.domain

data class ChatTurn(val role: String, val content: String)
