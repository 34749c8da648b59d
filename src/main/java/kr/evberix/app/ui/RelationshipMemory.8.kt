package kr.evberix.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kr.evberix.app.IeumViewModel
import org.json.JSONObject

/**
 * The item's current version goes with the delete so the server can check it. On success the
 * selection is cleared and the revision bumped.
 */
private fun deleteMemoryItem(vm: IeumViewModel, item: JSONObject, remove: MutableState<JSONObject?>, revision: MutableIntState) { vm.mutateMemory("DELETE", "/items/${item.getString("id")}", JSONObject().put("expectedVersion", item.getInt("version"))) { remove.value = null; revision.intValue = revision.intValue + 1 } }

private fun loadProjectHistory(scope: CoroutineScope, vm: IeumViewModel, project: JSONObject, history: MutableState<List<JSONObject>?>, error: MutableState<String?>) {
    scope.launch {
        try {
            history.value = vm.memoryHistory(project.getString("id"))
        } catch (e: Exception) {
            // On failure the history keeps its previous value, and the message may be null.
            error.value = e.message
        }
    }
}

// Once the server accepts the edit, the local copy takes the new values and the next version.
private fun updateProjectMemory(vm: IeumViewModel, project: JSONObject, projectState: MutableState<JSONObject?>, projectEditState: MutableState<Boolean>, revisionState: MutableIntState, body: JSONObject) {
    vm.mutateMemory("PUT", "/projects/${project.getString("id")}", body) {
        // The project is copied through its JSON text so the shown object stays unchanged, and
        // only the title is trimmed. A project at version 3 is stored locally as version 4.
        projectState.value = JSONObject(project.toString()).put("title", body.getString("title").trim()).put("description", body.getString("description")).put("status", body.getString("status")).put("version", project.getInt("version") + 1)
        projectEditState.value = false
        revisionState.intValue = revisionState.intValue + 1
    }
}

@Composable
fun MemoryReviewDialog(
    value: JSONObject,
    busy: Boolean,
    projectSearch: suspend (String) -> List<JSONObject>,
    dismiss: () -> Unit,
    save: (JSONObject) -> Unit,
) {
    // A new value rebuilds the draft, and a missing memoryDraft starts it empty.
    val draft = remember(value) { MemoryDraftState(value.optJSONObject("memoryDraft") ?: JSONObject()) }
    var reviewed by remember { mutableStateOf(false) }
    var source by remember { mutableStateOf(false) }
    // While busy, neither dismissing nor saving is possible, and saving also waits until the
    // review is marked done.
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        confirmButton = {
            TextButton(onClick = { save(draft.snapshot(value)) }, enabled = !busy && reviewed) { Text("저장") }
        },
        dismissButton = { TextButton(onClick = dismiss, enabled = !busy) { Text("취소") } },
        title = { Text("기억노트 검토") },
        text = { MemoryReviewFields(value, draft, projectSearch, source, { source = it }, reviewed, { reviewed = it }, busy) },
    )
}
