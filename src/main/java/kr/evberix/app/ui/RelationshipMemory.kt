/*
 * Compose UI for browsing, creating and editing relationship memories (issues, decisions,
 * commitments) that the view model returns as org.json objects. RelationshipMemoryScreen holds the
 * screen's state and passes the MutableState handles down to RelationshipMemoryPage and
 * RowActions, which write to them to open dialogs or to bump a shared refresh counter.
 * loadMemories runs whenever the person, the all-people switch, the project id or that counter
 * changes, and it replaces the rows and cursor or appends the next page. A memory is made in four
 * steps: the note picker, prepareMemory (POST /prepare), MemoryReviewDialog, then a /confirm or
 * /dismiss POST. Item and project edits and deletions send the version they hold, and their
 * completion blocks bump the counter so the list reloads.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.Note
import kr.evberix.app.domain.newId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each pair maps a kind code, as sent to and read from the server, to its display label.
 */
val memoryKinds = listOf("issue" to "이슈", "decision" to "결정", "commitment" to "약속")

/**
 * Each kind code maps to its own ordered list of status code and label pairs, so an editor offers
 * only the statuses of the chosen kind.
 */
val memoryStatuses = mapOf(
    "issue" to listOf("open" to "진행 중", "resolved" to "해결됨", "cancelled" to "취소됨"),
    "decision" to listOf("confirmed" to "확인한 결정", "superseded" to "대체됨", "cancelled" to "취소됨"),
    "commitment" to listOf("open" to "진행 중", "completed" to "완료됨", "cancelled" to "취소됨")
)

/**
 * A yyyy-MM-dd date as the due fields take it.
 */
val ISO_DATE = Regex("\\d{4}-\\d{2}-\\d{2}")

/**
 * Korean label of a memory status: the labels of memoryStatuses, then the statuses only the item
 * and project editors offer; an unknown status is shown as it is.
 */
fun memoryStatusLabel(status: String): String =
    memoryStatuses.values.flatten().firstOrNull { it.first == status }?.second
        ?: mapOf("done" to "완료됨", "proposed" to "제안됨", "declined" to "거절됨")[status] ?: status

// A missing array yields an empty list.
fun JSONArray?.memoryObjects(): List<JSONObject> = this?.let { array ->
    (0 until array.length()).map { index ->
        array.getJSONObject(index)
    }
} ?: emptyList()

/**
 * The extension and this plain function would both compile to a static memoryObjects(JSONArray) in
 * the same file class. The JVM name keeps them from clashing.
 */
@JvmName("memoryObjectsOf")
fun memoryObjects(array: JSONArray?): List<JSONObject> = array.memoryObjects()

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
    // Rows of the current list. loadMemories either replaces them or appends to them.
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Paging token from the last response. An empty value means there is no further page, which
    // hides the "more" button.
    val cursor = remember { mutableStateOf("") }
    val loadError = remember { mutableStateOf("") }
    // This flag is also set by the row actions while they fetch an item, so it disables refresh,
    // note picking and paging during those fetches too.
    val loading = remember { mutableStateOf(false) }
    val preparing = remember { mutableStateOf(false) }
    // Starts in all-people mode only when no person is given. With a person, the switch begins off
    // and the query is filtered by personId.
    val allPeople = remember { mutableStateOf(personId == null) }
    // Selected project object. Only its id is a load key, so replacing it with a copy that has the
    // same id does not reload by itself.
    val project = remember { mutableStateOf<JSONObject?>(null) }
    val chooseProject = remember { mutableStateOf(false) }
    // Search text of the note picker. It is kept across openings of the picker.
    val notePicker = remember { mutableStateOf("") }
    val chooseNote = remember { mutableStateOf(false) }
    // A prepared memory response. Any non-null value opens MemoryReviewDialog.
    val review = remember { mutableStateOf<JSONObject?>(null) }
    val editItem = remember { mutableStateOf<JSONObject?>(null) }
    val editProject = remember { mutableStateOf(false) }
    // Project revision list. Null keeps the history dialog closed; an empty list opens it with no
    // entries.
    val revisions = remember { mutableStateOf<List<JSONObject>?>(null) }
    val removeItem = remember { mutableStateOf<JSONObject?>(null) }
    // The refresh counter. Nothing reads its value except as an effect key, so any increment
    // triggers a fresh load.
    val refresh = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Bumping the counter re-runs the loading effect below.
    fun reloadMemory() { refresh.intValue += 1 }

    // Reading these values during composition subscribes the screen to them, so a change
    // recomposes it and hands new keys to the effect below.
    val loadKey = allPeople.value
    val selectedProject = project.value
    val selectedProjectId = selectedProject?.optString("id")
    val refreshKey = refresh.intValue

    // Loading restarts whenever the all-people toggle, the chosen project id or the refresh
    // counter changes.
    // The person is a key as well, so showing another person reloads too.
    LaunchedEffect(personId, loadKey, selectedProjectId, refreshKey) {
        // Called without more, so the rows and the cursor are replaced rather than appended to.
        // The request itself is launched in scope, not in the effect's own coroutine.
        loadMemories(scope, 
            personId = personId,
            vm = vm,
            loading = loading,
            error = loadError,
            allPeople = allPeople,
            project = project,
            cursor = cursor,
            rows = items,
        )
    }

    // On completion, prepareMemory stores the response in review, which opens the review dialog
    // further down.
    fun prepare(note: String) {
        prepareMemory(scope, 
            preparing = preparing,
            vm = vm,
            error = loadError,
            prepared = review,
            noteId = note,
        )
    }

    // A non-blank initialNote is prepared once for each distinct value, so the review dialog opens
    // straight away when the screen is entered with a note. Null or blank values do nothing.
    LaunchedEffect(initialNote) { if (!initialNote.isNullOrBlank()) prepare(initialNote) }

    Page {
        // The arguments are positional and must follow the parameter order of
        // RelationshipMemoryPage exactly. For example, refresh lands in revisionState and cursor
        // lands in cursorState.
        RelationshipMemoryPage(
            busy, scope, personId, vm, allPeople, chooseProject, project, editProject, loading, preparing,
            refresh, chooseNote, loadError, items, data, openPerson, editItem, revisions, removeItem, cursor,
        )
    }

    // Selecting a project changes selectedProjectId, which restarts the loading effect with the
    // project filter.
    if (chooseProject.value) {
        MemoryProjectChooser(
            search = vm::loadMemoryProjects,
            dismiss = { chooseProject.value = false },
            select = {
                project.value = it
                chooseProject.value = false
            },
        )
    }

    if (chooseNote.value) {
        val noteValue = notePicker.value
        // In all-people mode every note qualifies; otherwise a note must belong to personId.
        // lowercase() is locale-independent, and an empty search string matches every note. Notes
        // of personId sort first, then the latest by date, and at most 40 are kept. When personId
        // is null, nothing is linked, so the order is by date alone.
        fun queryCandidates(): List<Note> {
            // The matching rule means a search for "abc" keeps a note whose text contains "xAbCy",
            // because both sides are lowercased.
            val id = personId
            val needle = noteValue.lowercase()
            return data.notes.filter { note ->
                (allPeople.value || note.personId == id) &&
                    listOf(note.text)
                        .any { it.lowercase().contains(needle) }
            }.sortedWith(
                compareByDescending<Note> { note ->
                    note.personId == id
                }.then(NoteDateDescendingComparator<Note>()),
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
                    // Candidates are recomputed on every recomposition from the current search
                    // text, so each keystroke refilters immediately.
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
                                val diaryText = candidate.text.replace("\n", " ")
                                Surface(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                    tonalElevation = 1.dp,
                                ) {
                                    Column(
                                        Modifier
                                            .clickable {
                                                // The picker closes before preparing. prepare does
                                                // nothing if a preparation is already running.
                                                chooseNote.value = false
                                                prepare(candidate.id)
                                            }
                                            .padding(10.dp),
                                    ) {
                                        // Shows only the first ten characters of the date.
                                        Text(
                                            candidate.date.take(10),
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

    // Saving merges the draft result with the source note id and fingerprint from the prepared
    // response; getString throws if either is missing. A blank requestId is generated and written
    // back into item. Because item is the object held in review, a repeated save of the same
    // review sends the same requestId.
    review.value?.let { item ->
        MemoryReviewDialog(
            value = item,
            busy = busy,
            projectSearch = vm::loadMemoryProjects,
            dismiss = { review.value = null },
            save = { result ->
                val body = result
                    .put("sourceNoteId", item.getString("sourceNoteId"))
                    .put("sourceFingerprint", item.getString("sourceFingerprint"))
                    .put("requestId", item.optString("requestId").ifBlank { item.put("requestId", newId()).getString("requestId") })
                vm.mutateMemory("POST", "/confirm", body) {
                    // The completion block closes the review and bumps the refresh counter, so the
                    // new memory appears in the list.
                    review.value = null
                    reloadMemory()
                }
            },
            discard = {
                vm.mutateMemory("POST", "/dismiss", JSONObject().put("sourceType", "note").put("sourceId", item.getString("sourceNoteId"))) {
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
            dismiss = { editItem.value = null },
            save = { result ->
                vm.mutateMemory("PUT", "/items/${item.getString("id")}", result) {
                    // The item is addressed by its id in the path. The completion block closes the
                    // editor and reloads the list.
                    editItem.value = null
                    reloadMemory()
                }
            },
        )
    }

    // Only the confirm button calls deleteMemoryItem, and it is disabled while busy. Dismissing or
    // cancelling just clears removeItem.
    removeItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { removeItem.value = null },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        deleteMemoryItem(vm, item, removeItem, refresh)
                    },
                ) { Text("제외", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { removeItem.value = null }) { Text("취소") } },
            title = { Text("이 항목을 제외할까요?") },
            text = { Text("") },
        )
    }

    if (editProject.value) {
        // The edit dialog needs a selected project. If the project is cleared while the flag is
        // still set, nothing is shown.
        project.value?.let { current ->
            MemoryProjectEditDialog(
                project = current,
                busy = busy,
                dismiss = { editProject.value = false },
                history = {
                    scope.launch {
                        // This handler fetches the project's revision history. A failure leaves
                        // the history dialog closed, and errors are written to loadError.
                        loadMemoryProjectHistory(vm, current, revisions, loadError)
                    }
                },
                save = { result ->
                    updateProjectMemory(vm, current, project, editProject, refresh, result)
                },
            )
        }
    }

    // Every revision must have reason, before and after. getString and getJSONObject throw on a
    // missing key and break the dialog's composition.
    revisions.value?.let { versions ->
        AlertDialog(
            onDismissRequest = { revisions.value = null },
            confirmButton = { TextButton(onClick = { revisions.value = null }) { Text("닫기") } },
            title = { Text("프로젝트 수정 기록") },
            text = {
                Column(Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState())) {
                    versions.forEach { revision ->
                        Panel {
                            // Shows only the first 16 characters of createdAt.
                            Text(revision.optString("createdAt").take(16))
                            Text(revision.getString("reason"))
                            // Shows the before status and then the after status. A blank before
                            // status, as in a first save, shows the escaped fallback label
                            // instead.
                            Text(
                                "${revision.getJSONObject("before").optString("status").ifBlank { "\ucc98\uc74c \uc800\uc7a5" }} \u2192 " +
                                    revision.getJSONObject("after").optString("status"),
                            )
                            // optString with a fallback uses title only when after has no text key
                            // at all. A present but empty text still shows as empty.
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

// Page body of the relationship memory screen: scope and project filters, refresh, making a
// memory from a record, and the memory rows with their actions and paging.
@Composable
private fun RelationshipMemoryPage(
    busy: Boolean,
    scope: CoroutineScope,
    personId: String?,
    vm: IeumViewModel,
    allPeopleState: MutableState<Boolean>,
    chooseProjectState: MutableState<Boolean>,
    projectState: MutableState<JSONObject?>,
    projectEditState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    preparingState: MutableState<Boolean>,
    revisionState: MutableIntState,
    chooseNoteState: MutableState<Boolean>,
    errorState: MutableState<String>,
    rowsState: MutableState<List<JSONObject>>,
    data: AppData,
    openPerson: (String) -> Unit,
    editState: MutableState<JSONObject?>,
    historyState: MutableState<List<JSONObject>?>,
    removeState: MutableState<JSONObject?>,
    cursorState: MutableState<String>,
) {
    // These delegates read and write the screen's MutableStates directly, so a write here, such as
    // toggling allPeople, is what changes the screen's effect keys.
    var allPeople by allPeopleState
    var project by projectState
    var chooseProject by chooseProjectState
    var chooseNote by chooseNoteState
    val rows by rowsState
    val cursor by cursorState
    val loading by loadingState
    val preparing by preparingState
    val error by errorState
    var projectEdit by projectEditState
    var revision by revisionState
    // With append set to true, the request asks for the page before the stored cursor and adds it
    // to the rows.
    fun load(append: Boolean) {
        loadMemories(scope, personId, vm, loadingState, errorState, allPeopleState, projectState, cursorState, rowsState, append)
    }
    PageTitle(
        "관계의 맥락을,\n오래 기억해요.",
        "프로젝트 · 이슈 · 결정 · 약속과 원문 근거"
    )
    Row(verticalAlignment = Alignment.Top) {
        Switch(checked = allPeople, onCheckedChange = { allPeople = it })
        Text("전체 인맥의 관계 기억", Modifier.padding(start = 8.dp, top = 12.dp))
    }
    TextButton(onClick = { chooseProject = true }) {
        // getString throws if the selected project has no title.
        Text(project?.let { "프로젝트 · ${it.getString("title")}" } ?: "프로젝트로 범위 좁히기")
    }
    if (project != null) {
        Row(verticalAlignment = Alignment.Top) {
            // Clearing the project changes selectedProjectId to null, which reloads the list
            // without the project filter.
            TextButton(onClick = { project = null }) { Text("프로젝트 해제") }
            TextButton(onClick = { projectEdit = true }) { Text("프로젝트 수정") }
        }
    }
    // This counter is the screen's refresh counter, so incrementing it re-runs the loading effect.
    TextButton(onClick = { revision += 1 }, enabled = !busy && !loading && !preparing) { Text("새로고침") }
    PrimaryButton("기록에서 관계 기억 만들기", enabled = !busy && !loading && !preparing) { chooseNote = true }
    if (loading || preparing) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text("관계 기억과 원문을 확인하고 있어요…", color = Muted)
    }
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    // The empty-state hint waits until loading ends, so it does not flash during the first fetch.
    if (rows.isEmpty() && !loading) Text(
        "아직 확인해 저장한 관계 기억이 없어요. 음성 기록이나 메모에서 시작해 보세요.",
        Modifier.padding(vertical = 16.dp),
        color = Muted
    )
    rows.forEach { row ->
        Panel(Modifier.padding(vertical = 8.dp)) {
            Text(
                (row.optString("projectTitle").ifBlank { "프로젝트 미지정" }) + " · " + row.optString("kindLabel"),
                color = AccentInk
            )
            Text(
                row.getString("text"),
                style = MaterialTheme.typography.titleSmall
            )
            // The due date is appended after a separator only when it is non-blank. For example, a
            // due value of "x" gives "label · x", and a blank due gives just the label.
            Text(
                row.optString("statusLabel") + if (row.optString("due")
                        .isNotBlank()
                ) " · " + row.optString("due") else "",
                color = Muted
            )
            // optBoolean yields false when the flag is missing, so rows without sourceVerified
            // also show the warning.
            if (!row.optBoolean("sourceVerified")) Text(
                "원문이 변경되어 다시 확인이 필요해요. 브리핑 근거에서는 제외합니다.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "원문 근거 · " + row.getString("quote"),
                color = Muted,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "최근 확인 · " + row.optString("reason"),
                color = Muted,
                style = MaterialTheme.typography.bodySmall
            )
            // The person link appears only when the row's personId matches someone in data.people.
            data.people.firstOrNull { it.id == row.optString("personId") }?.let { person ->
                TextButton(onClick = { openPerson(person.id) }) {
                    Text("${person.name} · 인맥 보기")
                }
            }
            // Participants whose personId matches no known person are dropped without notice.
            val participants = row.optJSONArray("participants").memoryObjects()
            val people = participants.mapNotNull { participant ->
                data.people.firstOrNull { it.id == participant.optString("personId") }
            }
            FlowRow {
                people.forEach { p -> TextButton(onClick = { openPerson(p.id) }) { Text(p.name) } }
            }
            FlowRow {
                // Each row gets its own RowActions. They share loadingState, so a fetch from one
                // row disables the edit and history buttons of every row and the page-level
                // buttons.
                RowActions(busy, scope, vm, row, loadingState, editState, errorState, historyState, removeState)
            }
        }
    }
    // The button stays visible while a page loads but is disabled, which keeps a second tap from
    // asking for the same cursor twice.
    if (cursor.isNotBlank()) TextButton(
        onClick = { load(true) },
        enabled = !loading
    ) { Text("더 보기") }
}

// Edit, history and remove actions of one memory row. Edit and history fetch the item first; edit
// stays disabled while busy or while a load is running.
@Composable
private fun RowActions(
    busy: Boolean,
    scope: CoroutineScope,
    vm: IeumViewModel,
    item: JSONObject,
    loading: MutableState<Boolean>,
    edit: MutableState<JSONObject?>,
    error: MutableState<String>,
    history: MutableState<List<JSONObject>?>,
    remove: MutableState<JSONObject?>,
) {
                // The edit button fetches the item through loadItemForEdit. Writing the result to
                // edit is what opens MemoryItemEditDialog on the screen.
                TextButton(
                    onClick = {
                        scope.launch {
                            loading.value = true
                            // finally clears loading even when the fetch throws, so the buttons
                            // are never left disabled.
                            try { loadItemForEdit(vm, item, edit, error) } finally { loading.value = false }
                        }
                    },
                    enabled = !busy && !loading.value,
                ) { Text("수정") }
                // Unlike edit, the history button ignores busy and checks only the loading flag.
                TextButton(onClick = {
                    scope.launch {
                        loading.value = true
                        try { loadItemHistory(vm, item, history, error) } finally { loading.value = false }
                    }
                }, enabled = !loading.value) { Text("이력") }
                // Deletion only marks the item. The screen's confirmation dialog does the actual
                // request.
                TextButton(onClick = { remove.value = item }) { Text("삭제") }
}

// Loads a page of memory items, filtered by person and project; with more, the page
// before the current cursor is appended to the rows already shown.
private fun loadMemories(
  scope: CoroutineScope,
  personId: String?,
  vm: IeumViewModel,
  loading: MutableState<Boolean>,
  error: MutableState<String>,
  allPeople: MutableState<Boolean>,
  project: MutableState<JSONObject?>,
  cursor: MutableState<String>,
  rows: MutableState<List<JSONObject>>,
  more: Boolean = false,
) {
  // The flag is raised and the old error is cleared before the request, so the progress bar shows
  // and a stale message disappears.
  scope.launch {
    loading.value = true
    error.value = ""
    try {
      val q = mutableListOf<String>()
      // The person filter applies only outside all-people mode. For example, person p1, project x9
      // and cursor c2 with more set give the path /items?personId=p1&projectId=x9&before=c2.
      if (!allPeople.value && personId != null) q.add("personId=$personId")
      project.value?.let { q.add("projectId=${it.getString("id")}") }
      if (more && cursor.value.isNotBlank()) q.add("before=${cursor.value}")
      // The cast throws if the response is not a JSONObject. That error is caught below like any
      // other failure.
      val response = vm.memoryRequest("GET", "/items${if (q.isEmpty()) "" else "?" + q.joinToString("&")}") as JSONObject
      val next = response.optJSONArray("items").memoryObjects()
      // The cursor is overwritten whether or not rows were appended. A missing nextCursor becomes
      // "", which ends paging.
      rows.value = if (more) rows.value + next else next
      cursor.value = response.optString("nextCursor")
    } catch (e: Exception) { if (e is CancellationException) throw e; error.value = e.message ?: "" }
    finally { loading.value = false }
  }
}

// Asks the server to prepare a memory from the given note; ignored while one is already being prepared.
private fun prepareMemory(
  scope: CoroutineScope,
  preparing: MutableState<Boolean>,
  vm: IeumViewModel,
  error: MutableState<String>,
  prepared: MutableState<JSONObject?>,
  noteId: String,
) {
  // Returns at once while a preparation is in progress.
  if (preparing.value) return
  scope.launch {
    preparing.value = true
    error.value = ""
    try {
      // referenceDate is today's date in the device's default time zone, written as yyyy-MM-dd by
      // LocalDate.toString.
      val response = vm.memoryRequest(
        "POST",
        "/prepare",
        JSONObject()
          .put("sourceNoteId", noteId)
          .put("referenceDate", LocalDate.now().toString()),
      ) as JSONObject
      // Storing the whole response in review opens the review dialog. Its memoryDraft, sourceText
      // and source fields are read there.
      prepared.value = response
    } catch (e: Exception) { if (e is CancellationException) throw e; error.value = e.message ?: "" }
    finally { preparing.value = false }
  }
}

/**
 * The delete sends the item's version as expectedVersion, and getInt throws if the item has no
 * version. The completion block closes the confirmation and bumps the refresh counter.
 */
private fun deleteMemoryItem(vm: IeumViewModel, item: JSONObject, remove: MutableState<JSONObject?>, revision: MutableIntState) { vm.mutateMemory("DELETE", "/items/${item.getString("id")}", JSONObject().put("expectedVersion", item.getInt("version"))) { remove.value = null; revision.intValue = revision.intValue + 1 } }

/**
 * Fetches the project's history array into history. A missing array becomes an empty list, and a
 * failure writes the exception message to error.
 */
private fun loadProjectHistory(scope: CoroutineScope, vm: IeumViewModel, project: JSONObject, history: MutableState<List<JSONObject>?>, error: MutableState<String?>) {
    scope.launch {
        try {
            history.value = vm.memoryRequest("GET", "/projects/${project.getString("id")}/history").optJSONArray("history").memoryObjects()
        } catch (e: Exception) {
            error.value = e.message
        }
    }
}

// Once the server accepts the edit, the local copy takes the new values and the next version.
private fun updateProjectMemory(vm: IeumViewModel, project: JSONObject, projectState: MutableState<JSONObject?>, projectEditState: MutableState<Boolean>, revisionState: MutableIntState, body: JSONObject) {
    // The project is addressed by the id of the object that was open in the dialog, not by
    // whatever projectState holds when the request completes.
    vm.mutateMemory("PUT", "/projects/${project.getString("id")}", body) {
        // Parsing toString into a new JSONObject leaves the original object untouched and gives
        // projectState a new instance, which also resets the edit dialog's remembered fields. Only
        // title is trimmed here; description and status are copied as sent.
        projectState.value = JSONObject(project.toString()).put("title", body.getString("title").trim()).put("description", body.getString("description")).put("status", body.getString("status")).put("version", project.getInt("version") + 1)
        projectEditState.value = false
        // The project id has not changed, so the loading effect's keys stay the same. Bumping the
        // counter is what reloads the rows with the new project data.
        revisionState.intValue = revisionState.intValue + 1
    }
}

/**
 * Review dialog for a prepared memory. It shows the source text and an editable draft, and it
 * saves only after the user ticks the review box. Its outside-tap dismissal and its buttons are
 * ignored or disabled while busy.
 */
@Composable
fun MemoryReviewDialog(
    value: JSONObject,
    busy: Boolean,
    projectSearch: suspend (String) -> List<JSONObject>,
    dismiss: () -> Unit,
    save: (JSONObject) -> Unit,
    discard: (() -> Unit)? = null,
) {
    // The draft is rebuilt whenever a different response object arrives. A response without
    // memoryDraft starts from an empty object.
    val draft = remember(value) { MemoryDraftState(value.optJSONObject("memoryDraft") ?: JSONObject()) }
    val reviewed = remember { mutableStateOf(false) }
    val source = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        confirmButton = {
            ReviewActions(busy, draft, value, save, reviewed)
        },
        dismissButton = {
            // With discard, the source itself can be excluded from memory instead of only closing.
            Row {
                // The exclude button appears only when the caller supplies discard.
                if (discard != null) TextButton(onClick = discard, enabled = !busy) { Text("제외") }
                TextButton(onClick = dismiss, enabled = !busy) { Text("취소") }
            }
        },
        title = { Text("기억노트 검토") },
        text = { ReviewContent(value, draft, projectSearch, source, reviewed, busy) },
    )
}

@Composable
private fun ReviewContent(
    value: JSONObject,
    draft: MemoryDraftState,
    searchProjects: suspend (String) -> List<JSONObject>,
    sourceShown: MutableState<Boolean>,
    reviewed: MutableState<Boolean>,
    busy: Boolean,
) {
    var isSourceShown by sourceShown
    var isReviewed by reviewed

    Column(
        Modifier.heightIn(max = 530.dp).verticalScroll(rememberScrollState()),
    ) {
        // The person label is shown only when it is non-blank. getString is safe here because
        // optString has already confirmed the key.
        if (value.optString("personLabel").isNotBlank()) {
            Text(value.getString("personLabel"), color = AccentInk)
        }
        TextButton({ isSourceShown = !isSourceShown }) { Text(if (isSourceShown) "원문 접기" else "원문 메모 보기") }
        if (isSourceShown) {
            // sourceText is required. getString throws if it is missing, both here and when it is
            // passed to the editor below.
            Text(value.getString("sourceText"))
        }
        // Any edit to the draft requires the user to confirm the review again.
        MemoryDraftEditor(
            draft,
            value.getString("sourceText"),
            { isReviewed = false },
            searchProjects,
        )
        Row(verticalAlignment = Alignment.Top) {
            // The user can only tick or untick the box while not busy. Any draft edit clears it
            // again.
            Checkbox(isReviewed, { isReviewed = it }, enabled = !busy)
            Text("선택한 항목과 원문을 확인했어요.", Modifier.padding(top = 12.dp))
        }
    }
}
@Composable
private fun ReviewActions(
    busy: Boolean,
    draft: MemoryDraftState,
    value: JSONObject,
    save: (JSONObject) -> Unit,
    reviewed: MutableState<Boolean>,
) {
    val isReviewed by reviewed
    // Saving requires the review box to be ticked, at least one selected draft entry, and a draft
    // that passes its own check against the source text.
    val canSave = !busy &&
        isReviewed &&
        draft.selectedCount > 0 &&
        draft.valid(value.getString("sourceText"))
    // The click handler is remembered per save and draft pair, so it is rebuilt only when one of
    // those changes.
    val onSave = remember(save, draft) {
        { saveReviewedDraft(save, draft) }
    }

    TextButton(
        onSave,
        enabled = canSave,
    ) { Text("모두 메모장에 저장") }
}
private fun saveReviewedDraft(
    save: (JSONObject) -> Unit,
    draft: MemoryDraftState,
) {
    // The draft is serialised to JSON and handed to save. On the screen, save adds the source
    // fields and requestId before confirming.
    save(draft.json(true))
}

@Composable
private fun MemoryProjectEditDialog(
    project: JSONObject,
    busy: Boolean,
    dismiss: () -> Unit,
    history: () -> Unit,
    save: (JSONObject) -> Unit,
) {
    // Each field starts from the project and resets whenever a different project object is passed
    // in, such as the copy made after a saved edit.
    var title by remember(project) { mutableStateOf(project.optString("title")) }
    var description by remember(project) { mutableStateOf(project.optString("description")) }
    // An empty status is shown as "active", so one chip is always selected.
    var status by remember(project) { mutableStateOf(project.optString("status").ifEmpty { "active" }) }
    var reason by remember(project) { mutableStateOf(project.optString("reason")) }
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        title = { Text("프로젝트 수정") },
        text = {
            Column(
                Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()),
            ) {
                // The inputs are cut to 160, 4,000 and 2,000 characters, so pasted text beyond a
                // limit is silently dropped.
                FormField(title, { title = it.take(160) }, "프로젝트 이름")
                FormField(description, { description = it.take(4_000) }, "프로젝트 설명", false)
                FlowRow {
                    // Only three statuses are offered. A stored status outside these leaves no
                    // chip selected until the user picks one.
                    listOf("active" to "진행 중", "paused" to "보류", "completed" to "완료").forEach { (value, text) ->
                        FilterChip(status == value, { status = value }, label = { Text(text) })
                    }
                }
                FormField(reason, { reason = it.take(2_000) }, "변경 확인 이유", false)
                TextButton(history) { Text("변경 이력") }
            }
        },
        confirmButton = {
            TextButton(
                { save(JSONObject().put("expectedVersion", project.getInt("version"))
                    .put("title", title).put("description", description).put("status", status)
                    .put("reason", reason)) },
                enabled = !busy && title.isNotBlank() && reason.isNotBlank(),
            ) { Text("저장") }
        },
        dismissButton = { TextButton(dismiss, enabled = !busy) { Text("취소") } },
    )
}
