/*
 * Turns person-screen taps into callback calls carrying a note, recording or URL value, draws a
 * relation as an arrow line with muted evidence, and renders a follow-up as a checkable row.
 * TaskRow reads the shared AppData only to find the follow-up's person; the row tap and the
 * checkbox both send the same follow-up id to onTask, so the caller does the actual toggling.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.FollowUp
import kr.evberix.app.domain.Note
import kr.evberix.app.domain.Person
import kr.evberix.app.domain.Relation

// This file holds one part of the IeumApp top-level declarations: small helpers
// for the person screen's note and link actions, a relation line, and the
// task row that toggles a follow-up's completion.

internal fun personScreenMemoryClick(onMemory: (String) -> Unit, n: Note) {
  onMemory(n.id)
}

internal fun personScreenTranscriptClick(onTranscript: (String) -> Unit, n: Note) {
  // Sends the note's voice recording id, not the note id that personScreenMemoryClick sends.
  onTranscript(n.voiceRecordingId)
}

@Composable
internal fun ColumnScope.personScreenRelation(from: String, to: String, e: Relation) {
  Text("$from → $to · ${e.type.label}")
  Text(e.evidence, color = Muted, style = MaterialTheme.typography.bodySmall)
}

internal fun personScreenSocialClick(onUrl: (String) -> Unit, person: Person) {
  onUrl(person.socialUrl)
}

@Composable
internal fun TaskRow(
  t: FollowUp,
  d: AppData,
  onTask: (String) -> Unit,
) {
  // Keyed on t and onTask so the lambda is rebuilt only when either changes, not on every
  // recomposition.
  val onClick: () -> Unit = remember(t, onTask) { { onTask(t.id) } }
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(vertical = 8.dp),
    Arrangement.Start, Alignment.CenterVertically,
  ) {
    // The new checked value is ignored; a checkbox tap reports the same id as a row tap.
    val onCheck: (Boolean) -> Unit = remember(t, onTask) { { onTask(t.id) } }
    Checkbox(t.completed, onCheck)
    Column(
      Modifier.weight(1f),
      Arrangement.Top,
      Alignment.Start,
    ) {
      Text(t.title)
      // Linear search by id; if no person matches, the name part becomes empty but the separator
      // remains.
      val person = d.people.firstOrNull { it.id == t.personId }
      // A completed task due "D" for person "P" reads "P · D · 완료"; an open one drops the last
      // part.
      Text(
        "${person?.name.orEmpty()} · ${t.due}${if (t.completed) " · 완료" else ""}",
        color = Muted,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}
