/*
 * Shows people's updates as cards with actions to accept, dismiss or open a source link, plus a
 * row for picking a person by voice. Small helpers read and write MutableState values for the
 * picker. UpdatesScreen hides dismissed updates, orders the rest by descending publishedAt, and
 * reports the chosen update id through callbacks instead of changing AppData itself.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Feed
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.evberix.app.domain.AppData

private fun personPickerExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

internal fun setPersonPickerExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun personPickerSearch(search: MutableState<String>): String = search.value

private fun setPersonPickerSearch(search: MutableState<String>, value: String) {
    search.value = value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun personPickerRow(label: String, onSelect: (String) -> Unit, expanded: MutableState<Boolean>) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onSelect runs only when voiceValue returns a non-null value for "personId"; otherwise
        // the spoken result is dropped.
        VoiceInputButton(label, "person-selection", true, onResult = { text ->
            voiceValue(text, "personId")?.let(onSelect)
        })
        // The arrow only reflects the expanded flag; nothing in this row changes it, so the caller
        // must update it, for example with setPersonPickerExpanded.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = personPickerExpanded(expanded))
    }
}

@Composable
internal fun UpdatesScreen(d: AppData, accept: (String) -> Unit, dismiss: (String) -> Unit, url: (String) -> Unit, add: () -> Unit) {
    Page {
        PageTitle("그동안,\n어떻게 지냈을까요?", "직접 남긴 근황을 확인하고 정보에 반영해요.")
        TextButton(onClick = add, modifier = Modifier.padding(top = 10.dp)) {
            IeumAppSlots.addUpdateButton(this)
        }
        // sortedByDescending is stable, so two updates with the same publishedAt keep their order
        // from d.updates.
        val updates = d.updates.filterNot { it.dismissed }.sortedByDescending { it.publishedAt }
        // With no updates the empty state is shown and the loop below draws no cards.
        if (updates.isEmpty()) EmptyState("아직 기록한 근황이 없어요.", Icons.AutoMirrored.Outlined.Feed)
        updates.forEach { update ->
            Panel(Modifier.padding(bottom = 16.dp)) {
                // If no person matches the id, orEmpty leaves the title as an empty string.
                val person = d.people.firstOrNull { it.id == update.personId }
                Text(person?.let { "${it.name} · ${it.organization}" }.orEmpty(), style = MaterialTheme.typography.titleMedium)
                // The second argument is true only for updates that have not been reviewed yet.
                Tag(if (update.reviewed) "확인 완료" else "확인 전 제안", !update.reviewed)
                Text(update.summary)
                Text("기록 시점 · ${update.publishedAt}", color = Muted, style = MaterialTheme.typography.bodySmall)
                if (update.proposedOrganization.isNotBlank()) Text("소속 변경 후보 · ${update.proposedOrganization}", color = AccentInk)
                if (update.sourceUrl.isNotBlank()) TextButton(onClick = { url(update.sourceUrl) }) {
                    IeumAppSlots.openUpdateSourceButton(this)
                }
                // Reviewed updates stay listed but lose both actions; the parent must update the
                // data through accept or dismiss.
                if (!update.reviewed) {
                    PrimaryButton("확인하고 반영", Icons.Outlined.Check) { accept(update.id) }
                    TextButton(onClick = { dismiss(update.id) }) {
                        IeumAppSlots.dismissUpdateLabel(this)
                    }
                }
            }
        }
        Text("SNS 자동 수집은 이후 연결 예정이에요. 현재는 인물에 SNS 링크를 등록하고 근황과 출처를 직접 남길 수 있어요.", color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}
