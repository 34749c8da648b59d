package kr.evberix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun MemoryProjectEditDialog(
    project: JSONObject,
    busy: Boolean,
    dismiss: () -> Unit,
    history: () -> Unit,
    save: (JSONObject) -> Unit,
) {
    // Keyed on project, so every field resets to the stored values whenever a different project
    // object is passed in, discarding unsaved edits.
    var title by remember(project) { mutableStateOf(project.optString("title")) }
    var description by remember(project) { mutableStateOf(project.optString("description")) }
    // An empty or missing status falls back to "active", so exactly one chip starts selected.
    var status by remember(project) { mutableStateOf(project.optString("status").ifEmpty { "active" }) }
    var reason by remember(project) { mutableStateOf(project.optString("reason")) }
    // Outside taps and back are ignored while busy, so the dialog stays open until the save
    // finishes.
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        title = { Text("프로젝트 수정") },
        text = {
            Column(
                Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()),
            ) {
                // Longer input, including pasted text, is cut to 160 characters rather than
                // rejected.
                FormField(title, { title = it.take(160) }, "프로젝트 이름")
                FormField(description, { description = it.take(4_000) }, "프로젝트 설명", false)
                FlowRow {
                    listOf("active" to "진행 중", "paused" to "보류", "completed" to "완료").forEach { (value, text) ->
                        FilterChip(status == value, { status = value }, label = { Text(text) })
                    }
                }
                // A blank reason keeps save disabled, as does a blank title.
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
