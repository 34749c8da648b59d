/*
 * Renders one person's profile page from a Person and the shared AppData, keeping no state of its
 * own. Each section is rebuilt on every recomposition by filtering AppData's follow-ups, notes,
 * relations and memberships by person.id. Every user action is handed straight to the caller's
 * callbacks. Note-level, relation and social actions go through helper functions rather than
 * calling the callbacks directly.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.Note
import kr.evberix.app.domain.Person

// This excerpt holds the content column of the person screen: the header with
// photo and name, tags, contact lines, follow-ups, notes, relations and history.
// Helpers used here but declared in other parts of the file:
//   @Composable internal fun ColumnScope.personScreenRelation(from: String, to: String, e: Relation)
//   @Composable internal fun TaskRow(t: FollowUp, d: AppData, onTask: (String) -> Unit)
//   internal fun personScreenMemoryClick / personScreenTranscriptClick / personScreenSocialClick
@Composable
internal fun PersonScreenContent(
    person: Person,
    onNote: () -> Unit,
    onChat: () -> Unit,
    onMemory: (String?) -> Unit,
    d: AppData,
    onAddUpdate: () -> Unit,
    onUrl: (String) -> Unit,
    onMerge: () -> Unit,
    onRemove: () -> Unit,
    onTask: (String) -> Unit,
    onTranscript: (String) -> Unit,
) {
    Page {
        Box(modifier = Modifier.clip(RoundedCornerShape(16.dp))) {
            ScenicImage(145.dp)
        }
        Row(
            modifier = Modifier.padding(top = 23.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(person, 67.dp)
            Column {
                Text(person.name, style = MaterialTheme.typography.headlineMedium)
                // Blank parts are dropped before joining, so organization "Acme" with a blank role
                // shows just "Acme". If both are blank, an empty Text is still laid out.
                Text((listOf(person.organization, person.role).filter { it.isNotBlank() }).joinToString(" · "), color = Muted)
            }
        }
        FlowRow(
            modifier = Modifier.padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) { if (person.context.isNotBlank()) Tag(person.context); person.topics.forEach { t -> Tag(t) } }
        // Only the phone line carries the top padding, so when the phone is blank the email sits
        // right against the tags.
        if (person.phone.isNotBlank()) Text(person.phone, modifier = Modifier.padding(top = 13.dp), color = Muted)
        if (person.email.isNotBlank()) Text(person.email, color = Muted)
        Spacer(Modifier.height(22.dp))
        PrimaryButton("음성으로 기록하기", Icons.Outlined.Mic, onClick = onNote)
        TextButton(onClick = onChat, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), content = IeumAppSlots.askAboutPersonLabel)
        // Passing null asks for person-wide memory, unlike the per-note button below, which goes
        // through personScreenMemoryClick.
        OutlinedButton({ onMemory(null) }, Modifier.fillMaxWidth(), content = IeumAppSlots.personMemoryLabel)
        CardPhotos(person.businessCardPhotoIds)
        Section("다음 약속")
        // Unlike relations and history, this section's header is always shown, with a hint text
        // when the person has no follow-ups.
        val tasks = d.followUps.filter { it.personId == person.id }
        if (tasks.isEmpty()) Text("기록을 남기며 다음 약속도 추가할 수 있어요.", color = Muted)
        // Ascending by due; sortedBy is stable, so follow-ups with equal due values keep their
        // order in d.followUps.
        tasks.sortedBy { it.due }.forEach { t ->
            TaskRow(t, d, onTask)
        }
        Section("함께 쌓은 이야기", "기록 추가", onNote)
        // Newest first by the natural ordering of date; ties keep their order in d.notes.
        val notes = d.notes.filter { it.personId == person.id }.sortedByDescending { it.date }
        if (notes.isEmpty()) Text("아직 남긴 이야기가 없어요.", color = Muted)
        notes.forEach { note ->
            Panel(Modifier.padding(bottom = 10.dp)) {
                Text("${note.date} · ${note.source}", color = Muted, style = MaterialTheme.typography.bodySmall)
                Text(note.text)
                TextButton({ personScreenMemoryClick(onMemory, note) }, content = IeumAppSlots.noteMemoryLabel)
                // The transcript button appears only for notes with a non-blank voice recording
                // id.
                if (note.voiceRecordingId.isNotBlank()) TextButton({ personScreenTranscriptClick(onTranscript, note) }, content = IeumAppSlots.noteTranscriptLabel)
            }
        }
        // A relation matches when this person is at either end; a relation from the person to
        // themselves still appears once.
        val edges = d.relations.filter { it.fromId == person.id || it.toId == person.id }
        if (edges.isNotEmpty()) {
            Section("기록된 관계")
            edges.forEach { e ->
                val from = d.people.firstOrNull { it.id == e.fromId }?.name.orEmpty()
                val to = d.people.firstOrNull { it.id == e.toId }?.name.orEmpty()
                Panel(Modifier.padding(bottom = 10.dp)) { personScreenRelation(from, to, e) }
            }
        }
        Section("SNS와 근황", "근황 기록", onAddUpdate)
        // The link button needs a non-blank URL, while the note below is always shown.
        if (person.socialUrl.isNotBlank()) OutlinedButton(onClick = { personScreenSocialClick(onUrl, person) }, content = IeumAppSlots.openSocialButton)
        Text("SNS는 링크와 직접 기록한 근황을 관리해요. 자동 수집은 아직 연결하지 않았어요.", color = Muted, style = MaterialTheme.typography.bodySmall)
        // Memberships are listed in stored order, with no sorting by recordedAt.
        val history = d.memberships.filter { it.personId == person.id }
        if (history.isNotEmpty()) {
            Section("이전 소속")
            history.forEach { m -> Text("${m.organization} · 변경 기록 ${m.recordedAt}", color = Muted) }
        }
        // Merge and remove only forward to the caller's callbacks and are spaced apart at the
        // bottom of the page.
        OutlinedButton(onMerge, modifier = Modifier.padding(top = 20.dp), content = IeumAppSlots.mergePersonButton)
        TextButton(onRemove, modifier = Modifier.padding(top = 28.dp), content = IeumAppSlots.removePersonButton)
    }
}
