/*
 * Renders a meeting brief for one selected person from AppData: a dark summary card, a person
 * picker, a panel of that person's newest notes and, when any exist, a panel of open follow-ups.
 * The default person is derived from follow-ups and notes, while the user's pick lives in saveable
 * state. Navigation, adding a person and toggling a follow-up are handed back to the caller
 * through callbacks, and the composable never changes data itself.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.evberix.app.domain.AppData

@Composable
fun MeetingPreparation(
    data: AppData,
    openPerson: (String) -> Unit,
    addPerson: () -> Unit,
    toggleTask: (String) -> Unit,
) {
    // Default selection: person of the earliest open follow-up, else of the latest note, else the first person.
    val upcoming = data.followUps.filterNot { it.completed }.minByOrNull { it.due }
    // The seed comes from the open follow-up with the earliest due date; failing that, from the
    // note with the latest date; failing that, from the first person.
    val latest = data.notes.maxByOrNull { it.date }
    val seed = upcoming?.personId ?: latest?.personId ?: data.people.firstOrNull()?.id.orEmpty()
    // rememberSaveable uses the seed only on first composition and restores the saved value
    // afterwards, so later changes to the seed do not override the user's choice.
    var selected by rememberSaveable { mutableStateOf(seed) }
    // If the saved id no longer matches anyone, for example after that person is removed, the view
    // falls back to the seed person. If neither matches, person is null and only the card and the
    // add button are shown.
    val person = data.people.firstOrNull { it.id == selected } ?: data.people.firstOrNull { it.id == seed }
    // Keeps the two newest notes, newest first.
    val recentNotes = data.notes.filter { it.personId == person?.id }
        .sortedByDescending { it.date }.take(2)
    // Only incomplete follow-ups are kept, earliest due first. The count on the card covers all of
    // them, while the panel below lists at most three.
    val tasks = data.followUps.filter { it.personId == person?.id && !it.completed }
        .sortedBy { it.due }

    Surface(shape = RoundedCornerShape(20.dp), color = Ink) {
        Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "MEETING BRIEF",
                    Modifier.weight(1f),
                    color = Color(0xFFA9BAFF),
                    fontSize = 10.sp,
                    letterSpacing = 2.sp,
                )
                Icon(Icons.Outlined.Lock, null, Modifier.size(14.dp), tint = Color(0xFFBCC6D8))
                Text(" 개인 기록", color = Color(0xFFBCC6D8), fontSize = 11.sp)
            }
            Text(
                person?.let { "${it.name}님과의\n다음 대화를 위해." } ?: "작은 기록이,\n다음 대화의 시작.",
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                person?.let { listOf(it.organization, it.role).filter { part -> part.isNotBlank() }.joinToString(" · ") }
                    ?: "만났던 사람과 나눈 이야기를 남겨보세요.",
                color = Color(0xFFBCC6D8),
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider(color = Color(0xFF354057))
            Text(
                "${recentNotes.size}개의 최근 기록 · ${tasks.size}개의 남은 약속",
                color = Color(0xFFDCE3F4),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "저장된 메모와 약속을 모았어요. 미팅 일정이나 관계를 추정하지 않아요.",
                color = Color(0xFFBCC6D8),
                fontSize = 11.sp,
                lineHeight = 18.sp,
            )
        }
    }
    // Returning here lets everything below treat person as non-null.
    if (person == null) {
        TextButton(onClick = addPerson) { Text("첫 사람 추가") }
        return
    }
    Spacer(Modifier.height(16.dp))
    // The picker receives the resolved id, not the raw saved one, so a stale selection still
    // highlights the person actually shown. Picking writes the saved state and recomposes the
    // view.
    PersonPicker(data.people, person.id) { selected = it }
    Spacer(Modifier.height(14.dp))
    Panel {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Description, null, Modifier.size(18.dp), tint = AccentInk)
            Text("지난 대화에서", fontWeight = FontWeight.SemiBold)
        }
        if (recentNotes.isEmpty()) Text("이 인물과의 대화 기록이 아직 없어요. 내용을 추가하면 여기서 돌아볼 수 있어요.", color = Muted)
        recentNotes.forEach { note ->
            Text(note.text, style = MaterialTheme.typography.bodyMedium)
            Text("출처 · ${note.source} · ${note.date}", color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = { openPerson(person.id) }, contentPadding = PaddingValues(0.dp)) { Text("전체 기록 보기") }
    }
    if (tasks.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Panel {
            Text("미팅 전 확인할 약속", fontWeight = FontWeight.SemiBold)
            // Shows the three follow-ups due soonest.
            tasks.take(3).forEach { task ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The box always renders unchecked because the list holds only incomplete
                    // follow-ups. Once toggleTask marks one completed in the caller's data, that
                    // follow-up disappears on the next recomposition.
                    Checkbox(task.completed, { toggleTask(task.id) })
                    Column(Modifier.weight(1f)) {
                        Text(task.title, style = MaterialTheme.typography.bodyMedium)
                        Text("직접 정한 기한 · ${task.due}", color = Muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Text("질문 제안 · 약속한 일의 진행 상황을 함께 확인할까요?", color = AccentInk, style = MaterialTheme.typography.bodySmall)
        }
    }
}
