package kr.evberix.app

import java.time.LocalDate
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.FollowUp
import kr.evberix.app.domain.Note

suspend fun saveNote(
    data: AppData,
    text: String,
    taskTitle: String,
    due: String,
    requestId: String,
    personId: String,
    source: String
): AppData {
    // requestId becomes the note id, so a repeated request returns data unchanged.
    if (data.notes.any { it.id == requestId }) return data
    require(data.people.any { it.id == personId }) { "연결할 인물을 선택해 주세요." }
    require(text.isNotBlank()) { "기록 내용을 입력해 주세요." }
    // Validates the due date before a follow-up is created
    if (taskTitle.isNotBlank()) LocalDate.parse(due)
    // A follow-up is added only for a non-blank title and is linked through noteId. due must
    // parse as an ISO date.
    val note = Note(requestId, personId, text.trim(), source = source)
    return data.copy(
        notes = data.notes + note,
        followUps = data.followUps + if (taskTitle.isBlank()) emptyList() else listOf(
            FollowUp(personId = personId, title = taskTitle.trim(), due = due, noteId = note.id)
        )
    )
}

/**
 * The saved data paired with the note's id, which is requestId.
 */
@JvmName("saveNoteTo")
internal suspend fun AppData.saveNote(personId: String, text: String, source: String, taskTitle: String, due: String, requestId: String): Pair<AppData, String> =
    saveNote(this, text, taskTitle, due, requestId, personId, source) to requestId
