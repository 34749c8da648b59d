/*
 * Person note whose id, today's ISO date and source label default automatically.
 */
package kr.evberix.app.domain

import java.time.LocalDate

data class Note(
    val id: String = newId(),
    val personId: String,
    val text: String,
    val date: String = LocalDate.now().toString(),
    val source: String = "직접 기록",
    val voiceRecordingId: String = "",
)
