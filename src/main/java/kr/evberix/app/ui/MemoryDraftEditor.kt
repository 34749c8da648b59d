/*
 * Renders an editor over a MemoryDraftState and mutates that state in place as the user works.
 * Every edit handler writes the new value into the state and then calls changed(), so the caller
 * hears about each modification. Candidate items are treated as immutable values: a handler builds
 * a copy of the item captured during this composition and stores it back at the same index. A
 * local flag opens the project chooser, and a pick from it fills both project fields.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.evberix.app.domain.newId
import org.json.JSONObject

// ── Editable draft ──────────────────────────────────────────────────────

/**
 * Editor for a relationship-memory draft: project choice plus the candidate
 * items, each of which can be selected, retyped and edited before saving.
 */
@Composable
fun MemoryDraftEditor(
    state: MemoryDraftState,
    source: String,
    changed: () -> Unit = {},
    projectSearch: suspend (String) -> List<JSONObject> = { emptyList() },
) {
    // Local UI-only flag, not part of the draft state; it is reset when the chooser is dismissed
    // or a project is picked.
    var chooseProject by remember { mutableStateOf(false) }
    Section("관계 기억 초안 · 선택한 항목만 저장")
    Text(
        "프로젝트와 원문 근거를 확인해 주세요. 이슈·결정·약속은 선택 후 저장하며 상태를 자동으로 완료하지 않아요.",
        color = Muted,
        style = MaterialTheme.typography.bodySmall,
    )

    FormField(
        state.projectTitle,
        {
            // Typing caps the title at 160 characters and clears projectId, so a hand-edited name
            // is no longer tied to a chosen project and the button label reverts to the unselected
            // wording.
            state.projectTitle = it.take(160)
            state.projectId = ""
            changed()
        },
        "프로젝트 이름 · 선택",
    )
    TextButton(onClick = { chooseProject = true }) {
        Text(if (state.projectId.isBlank()) "기존 프로젝트에서 선택" else "기존 프로젝트 선택됨 · 변경")
    }

    state.items.forEachIndexed { index, item ->
        Panel(Modifier.padding(bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    checked = item.selected,
                    onCheckedChange = { selected ->
                        state.items[index] = item.copy(selected = selected)
                        changed()
                    },
                )
                // Looks up the display label for the item's kind in memoryKinds, falling back to
                // "기억" when the kind has no entry.
                Text(
                    "${memoryKinds.firstOrNull { it.first == item.kind }?.second ?: "기억"} 후보",
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            // Only selected items expose the kind, text, quote and due editors; unselected items
            // show their text read-only.
            if (item.selected) {
                FlowRow {
                    memoryKinds.forEach { (kind, label) ->
                        val on = item.kind == kind
                        FilterChip(
                            selected = on,
                            onClick = {
                                if (item.kind != kind) {
                                    // Switching kind clears due, so a deadline survives only while
                                    // the item stays a commitment. Tapping the chip that is
                                    // already active neither rewrites the item nor calls
                                    // changed().
                                    state.items[index] = item.copy(kind = kind, due = "")
                                    changed()
                                }
                            },
                            label = { Text(label) },
                        )
                    }
                }

                FormField(
                    item.text,
                    {
                        state.items[index] = item.copy(text = it)
                        changed()
                    },
                    "저장할 내용",
                    false,
                )

                FormField(
                    item.quote,
                    {
                        state.items[index] = item.copy(quote = it)
                        changed()
                    },
                    "원문에서 그대로 가져온 근거",
                    false,
                )
                // The quote must be at least 4 characters and appear verbatim in the source.
                if (item.quote.length < 4 || !source.contains(item.quote)) {
                    // This only shows a warning; nothing here blocks saving. The match is a plain
                    // case-sensitive substring test, so a 3-character quote such as "abc" is
                    // flagged even if it appears in the source.
                    Text(
                        "4자 이상의 원문 구절과 일치해야 저장할 수 있어요.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // The due-date field appears only for the "commitment" kind.
                if (item.kind == "commitment") {
                    FormField(
                        item.due,
                        { state.items[index] = item.copy(due = it); changed() },
                        "기한 · YYYY-MM-DD · 미정이면 비움",
                    )
                }
            } else {
                Text(item.text, color = Muted)
            }
        }
    }

    // Adds an empty "issue" candidate that is already selected and has a fresh id. The button is
    // disabled once the list holds 8 items.
    TextButton(
        onClick = {
            state.items.add(MemoryCandidate(newId(), "issue", "", "", selected = true))
            changed()
        },
        enabled = state.items.size < 8,
    ) { Text("직접 선택 추가") }

    if (chooseProject) {
        MemoryProjectChooser(
            projectSearch,
            { chooseProject = false },
            {
                // Project fields are taken directly from the chosen JSON object; getString throws
                // if "id" or "title" is missing. This path does not apply the 160-character title
                // cap.
                state.projectId = it.getString("id")
                state.projectTitle = it.getString("title")
                changed()
                chooseProject = false
            },
        )
    }
}
