package kr.evberix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kr.evberix.app.data.VoiceCaptureStore
import kr.evberix.app.domain.AppData
import org.json.JSONObject

@Composable
private fun RowScope.transcriptToggleText(value: JSONObject, showTranscript: MutableState<Boolean>) {
    // optString gives an empty string for a missing transcript, so the count reads 0자.
    Text(if (showTranscript.value) "전체 STT 전사문 접기" else "전체 STT 전사문 보기 · ${value.optString("transcript").length}자")
}

private fun personEditHandler(person: MutableState<String>, item: MutableState<JSONObject?>, store: VoiceCaptureStore, text: MutableState<String>, task: MutableState<String>, due: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, reviewed: MutableState<Boolean>, newValue: String) {
    person.value = newValue
    persistEdits(item, store, person, text, task, due, memoryDraft, reviewed)
}

private fun textEditHandler(text: MutableState<String>, item: MutableState<JSONObject?>, store: VoiceCaptureStore, person: MutableState<String>, task: MutableState<String>, due: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, reviewed: MutableState<Boolean>, newValue: String) {
    // Every edit handler stores the capped value first and then persists all fields together. The
    // saved copy therefore always reflects the truncated text.
    text.value = newValue.take(20_000)
    persistEdits(item, store, person, text, task, due, memoryDraft, reviewed)
}

private fun taskEditHandler(task: MutableState<String>, item: MutableState<JSONObject?>, store: VoiceCaptureStore, person: MutableState<String>, text: MutableState<String>, due: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, reviewed: MutableState<Boolean>, newValue: String) {
    task.value = newValue.take(1_000)
    persistEdits(item, store, person, text, task, due, memoryDraft, reviewed)
}

private fun dueEditHandler(due: MutableState<String>, item: MutableState<JSONObject?>, store: VoiceCaptureStore, person: MutableState<String>, text: MutableState<String>, task: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, reviewed: MutableState<Boolean>, newValue: String) {
    // Ten characters is exactly the length of YYYY-MM-DD, so longer input is cut before it is
    // saved.
    due.value = newValue.take(10)
    persistEdits(item, store, person, text, task, due, memoryDraft, reviewed)
}

private fun prepareHandler(
    scope: CoroutineScope,
    request: suspend (String, String, JSONObject) -> JSONObject,
    activeId: MutableState<String>,
    item: MutableState<JSONObject?>,
    processing: MutableState<Boolean>,
    error: MutableState<String>,
    store: VoiceCaptureStore,
    data: AppData,
    person: MutableState<String>,
    text: MutableState<String>,
    task: MutableState<String>,
    due: MutableState<String>,
    memoryDraft: MutableState<MemoryDraftState>,
    warnings: MutableState<List<String>>,
    reviewed: MutableState<Boolean>,
    historyRevision: MutableIntState,
    value: JSONObject,
) {
    prepareRecording(scope, request, activeId, item, processing, error, store, data, person, text, task, due, memoryDraft, warnings, reviewed, historyRevision, value)
}

// Checks the due date when a separate task was entered, then confirms the edited recording.
private fun ColumnScope.confirmHandler(confirm: (String, JSONObject, () -> Unit) -> Unit, value: JSONObject, memoryDraft: MutableState<MemoryDraftState>, task: MutableState<String>, due: MutableState<String>, error: MutableState<String>, person: MutableState<String>, text: MutableState<String>, store: VoiceCaptureStore, saved: (String) -> Unit) {
    // The date check runs only for a separate, non-blank task. A blank task confirms with whatever
    // text is in due.
    if (!memoryDraft.value.hasCommitment && task.value.isNotBlank()) {
        // LocalDate.parse expects ISO form: four-digit year, then two-digit month and day.
        // Anything else, including an empty string, fails here.
        val parsed = runCatching { LocalDate.parse(due.value) }
        if (parsed.isFailure) {
            error.value = "기한을 YYYY-MM-DD로 입력해 주세요."
            return
        }
    }
    // getString throws if the recording has no "id", before anything is sent.
    val id = value.getString("id")
    // When the memory draft carries a commitment, task and due are sent empty so the separate task
    // fields are not submitted alongside it.
    val obj = JSONObject().put("personId", person.value).put("text", text.value).put("task", if (memoryDraft.value.hasCommitment) "" else task.value).put("due", if (memoryDraft.value.hasCommitment) "" else due.value).put("memory", memoryDraft.value.json(true))
    // Local edits are cleared only when confirm invokes this callback, so they stay stored if
    // confirm never calls it.
    confirm(id, obj) { store.clearEdits(value.getString("id")); saved(person.value) }
}

@Composable
fun RecordingHistoryDialog(request: suspend (String, String, JSONObject) -> JSONObject, revision: Int = 0, dismiss: () -> Unit, open: (JSONObject) -> Unit) {
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val cursor = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Load when the dialog opens and whenever `revision` changes.
    LaunchedEffect(revision) { historyLoad(scope, request, loading, error, cursor, rows, false) }
    AlertDialog(onDismissRequest = dismiss, confirmButton = { TextButton(dismiss) { Text("닫기") } }, title = { Text("최근 음성기록") }, text = {
        recordingHistoryBody(scope, request, rows, loading, open, error, cursor)
    })
}
