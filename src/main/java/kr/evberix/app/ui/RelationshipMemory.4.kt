package kr.evberix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.AppData
import org.json.JSONObject

/**
 * Shows the relationship memory of one person, or of all people when [personId] is null,
 * together with its project chooser, note picker, review, edit, removal and history dialogs.
 */
@Composable
fun RelationshipMemoryScreen(
    vm: IeumViewModel,
    data: AppData,
    personId: String?,
    initialNote: String?,
    busy: Boolean,
    openPerson: (String) -> Unit,
) {
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val cursor = remember { mutableStateOf("") }
    val loadError = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val preparing = remember { mutableStateOf(false) }
    // All-people mode starts on when the screen has no personId.
    val allPeople = remember { mutableStateOf(personId == null) }
    val project = remember { mutableStateOf<JSONObject?>(null) }
    val chooseProject = remember { mutableStateOf(false) }
    val notePicker = remember { mutableStateOf("") }
    val chooseNote = remember { mutableStateOf(false) }
    val review = remember { mutableStateOf<JSONObject?>(null) }
    val editItem = remember { mutableStateOf<JSONObject?>(null) }
    val editProject = remember { mutableStateOf(false) }
    val revisions = remember { mutableStateOf<List<JSONObject>?>(null) }
    val removeItem = remember { mutableStateOf<JSONObject?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Bumping the counter re-runs the loading effect below.
    fun reloadMemory() { refresh.intValue += 1 }

    val loadKey = allPeople.value
    val selectedProject = project.value
    // The effect is keyed on the project id rather than the JSONObject, so replacing the selected
    // project with an updated object that has the same id does not restart loading by itself. When
    // no project is chosen the key is null.
    val selectedProjectId = selectedProject?.optString("id")
    val refreshKey = refresh.intValue

    // Loading restarts whenever the all-people toggle, the chosen project id or the refresh
    // counter changes.
    LaunchedEffect(loadKey, selectedProjectId, refreshKey) {
        relationshipMemoryScreenLoad(scope, 
            personId = personId,
            vm = vm,
            loading = loading,
            loadError = loadError,
            allPeople = allPeople,
            project = project,
            cursor = cursor,
            items = items,
        )
    }

    fun prepare(note: String) {
        relationshipMemoryScreenPrepare(scope, 
            preparing = preparing,
            vm = vm,
            loadError = loadError,
            review = review,
            note = note,
        )
    }

    // Runs again only when initialNote changes. A null or blank note prepares nothing.
    LaunchedEffect(initialNote) { if (!initialNote.isNullOrBlank()) prepare(initialNote) }

    Page {
        RelationshipMemoryPage(
            busy, scope, personId, vm, allPeople, chooseProject, project, editProject, loading, preparing,
            refresh, chooseNote, loadError, items, data, openPerson, editItem, revisions, removeItem, cursor,
        )
    }

    if (chooseProject.value) {
        MemoryProjectChooser(
            load = vm::loadMemoryProjects,
            onDismiss = { chooseProject.value = false },
            onPick = {
                project.value = it
                chooseProject.value = false
            },
        )
    }

    if (chooseNote.value) {
        val noteValue = notePicker.value
        // Entries with deleted == null still count as live, because only an explicit true excludes
        // them. In all-people mode every note qualifies; otherwise a note must list personId.
        // lowercase() is locale-independent, and an empty search string matches every note. Notes
        // linked to personId sort first, then the most recently updated by aiState.updatedAt, and
        // at most 40 are kept. When personId is null, nothing is linked, so the order is by update
        // time alone.
        fun queryCandidates(): List<NoteCandidate> {
            val id = personId
            val needle = noteValue.lowercase()
            return data.diary.values.filter { note ->
                note.deleted != true &&
                    (allPeople.value || note.personIds.any { it == id }) &&
                    listOf(note.content, note.contract().summary)
                        .any { it.lowercase().contains(needle) }
            }.sortedWith(
                compareByDescending<NoteCandidate> { note ->
                    note.personIds.any { it == id }
                }.thenByDescending { it.aiState.updatedAt },
            ).take(40)
        }
        AlertDialog(
            onDismissRequest = { chooseNote.value = false },
            confirmButton = {
                TextButton(onClick = { chooseNote.value = false }) { Text("\ub2eb\uae30") }
            },
            title = { Text("\ubaa8\uc744 \ub178\ud2b8 \uc120\ud0dd") },
            text = {
                Column {
                    Text(
                        "\ucd5c\uadfc 7\uc77c\uc744 \ubc14\uafb8\uac70\ub098 \uc6d0\ud558\ub294 \ubaa8\uc744 \ub178\ud2b8\uc758 \ub0b4\uc6a9\uc774\ub098 3\uc904 \uc694\uc57d\uc73c\ub85c \ucc3e\uc2b5\ub2c8\ub2e4.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = noteValue,
                        onValueChange = { notePicker.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("\ub0b4\uc6a9 \uac80\uc0c9") },
                        placeholder = { Text("\uac80\uc0c9\uc5b4\ub97c \ube44\uc6cc\ub458 \ub54c\ub294 \ucd5c\uadfc \ubaa8\uc744 \ubcf4\uc5ec\uc90d\ub2c8\ub2e4") },
                    )
                    // Recomputed on every recomposition of the dialog, which includes each
                    // keystroke in the search field.
                    val candidates = queryCandidates()
                    if (candidates.isEmpty()) {
                        Text(
                            "\uc870\uac74\uc5d0 \ub9de\ub294 \ubaa8\uc744\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        Column(
                            Modifier
                                .heightIn(max = 420.dp)
                                .verticalScroll(rememberScrollState()),
                        ) {
                            candidates.forEach { candidate ->
                                val diaryText = candidate.content.ifBlank { candidate.contract().summary }.replace("\n", " ")
                                Surface(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                    tonalElevation = 1.dp,
                                ) {
                                    Column(
                                        Modifier
                                            .clickable {
                                                // The picker closes before prepare starts, so it is
                                                // not left open while review data is prepared.
                                                chooseNote.value = false
                                                prepare(diaryText)
                                            }
                                            .padding(10.dp),
                                    ) {
                                        // Shows only the first ten characters of takenAt.
                                        Text(
                                            candidate.takenAt.take(10),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.primary,
                                        )
                                        Text(
                                            diaryText,
                                            maxLines = 4,
                                            overflow = TextOverflow.Ellipsis,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            },
        )
    }

    review.value?.let { item ->
        MemoryReviewDialog(
            review = item,
            busy = busy,
            load = vm::loadMemoryProjects,
            onDismiss = { review.value = null },
            onResult = { result ->
                vm.applyMemoryReview(item, result) {
                    // The dialog is cleared only inside the completion callback passed to the view
                    // model, so it stays open until that callback runs.
                    review.value = null
                    reloadMemory()
                }
            },
        )
    }

    editItem.value?.let { item ->
        MemoryItemEditDialog(
            item = item,
            busy = busy,
            onDismiss = { editItem.value = null },
            onResult = { result ->
                vm.updateMemoryItem(item, result) {
                    // Same as the review dialog: the dialog closes and the list reloads only when
                    // the update callback fires.
                    editItem.value = null
                    reloadMemory()
                }
            },
        )
    }

    // Confirm is disabled while busy. getString throws JSONException if the item has no "id".
    removeItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { removeItem.value = null },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        vm.mutateMemoryItem(item.getString("id"), "deleted", null, "관계 기억에서 제외합니다.") {
                            removeItem.value = null
                            reloadMemory()
                        }
                    },
                ) { Text("제외", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { removeItem.value = null }) { Text("취소") } },
            title = { Text("이 항목을 제외할까요?") },
            text = { Text("") },
        )
    }

    if (editProject.value) {
        // The edit dialog needs a selected project. If editProject is true while project is null,
        // nothing is shown and the flag stays set.
        project.value?.let { current ->
            MemoryProjectEditDialog(
                project = current,
                busy = busy,
                onDismiss = { editProject.value = false },
                onSave = {
                    scope.launch {
                        // This handler fetches the project's revision history. A null result
                        // leaves the history dialog closed, and errors are written to loadError.
                        vm.loadMemoryProjectRevisions(current.getString("id")) { loadError.value = it }?.let {
                            revisions.value = it
                        }
                    }
                },
                onResult = { result ->
                    vm.updateMemoryProject(current, result) { updated ->
                        project.value = updated
                        editProject.value = false
                        // The saved project keeps its id, so the loading effect would not re-run
                        // on its own; the counter bump forces the list to refresh.
                        reloadMemory()
                    }
                },
            )
        }
    }

    revisions.value?.let { versions ->
        AlertDialog(
            onDismissRequest = { revisions.value = null },
            confirmButton = { TextButton(onClick = { revisions.value = null }) { Text("닫기") } },
            title = { Text("프로젝트 수정 기록") },
            text = {
                Column(Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState())) {
                    versions.forEach { revision ->
                        Panel {
                            // optString yields "" for a missing createdAt. Only the first 16
                            // characters are shown.
                            Text(revision.optString("createdAt").take(16))
                            // Unlike createdAt, a missing "reason", "before" or "after" throws
                            // JSONException.
                            Text(revision.getString("reason"))
                            // A blank "before" status falls back to the fixed label in place of an
                            // empty value.
                            Text(
                                "${revision.getJSONObject("before").optString("status").ifBlank { "\ucc98\uc74c \uc800\uc7a5" }} \u2192 " +
                                    revision.getJSONObject("after").optString("status"),
                            )
                            // "title" is used only when "after" has no "text" key or its value is
                            // null. An empty string is not replaced.
                            Text(
                                revision.getJSONObject("after").optString("text", revision.getJSONObject("after").optString("title")),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            },
        )
    }
}
