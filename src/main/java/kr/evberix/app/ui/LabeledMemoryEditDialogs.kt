/*
 * Two private Compose dialogs, one for a memory item and one for a project, let the user edit
 * fields taken from a JSONObject. Each dialog copies those fields into remembered state once,
 * edits them through LabeledTextField and status chips, and on save hands a freshly built
 * JSONObject to the caller's save callback. That object holds the loaded version as
 * expectedVersion, the edited fields, the edit reason and sourceFingerprint. While busy is true,
 * dismissing, closing, saving and opening history are all disabled.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Edits one memory item; kind 1 reads and labels the main field as a description, any other kind
 * as text, and the title reads as a memory only for kind 0.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MemoryItemEditDialog(item: JSONObject, kind: Int, busy: Boolean, dismiss: () -> Unit, history: () -> Unit, save: (JSONObject) -> Unit) {
        // Plain remember has no key, so these fields keep their edits across recompositions and
        // are not reset if a different item is passed in while the dialog stays shown.
        val text = remember { mutableStateOf(if (kind == 1) item.optString("description") else item.optString("text")) }
        // The reason always starts empty, so every save needs a freshly typed reason.
        val reason = remember { mutableStateOf("") }
        val quote = remember { mutableStateOf(item.optString("quote")) }
        val due = remember { mutableStateOf(item.optString("due")) }
        // A missing or blank status starts as open.
        val status = remember { mutableStateOf(item.optString("status").ifBlank { "open" }) }
        // Toggles display of the source text the quote has to be taken from
        val show = remember { mutableStateOf(false) }
        // Save needs non-blank text and reason, a quote of at least 4 characters, and that quote
        // found verbatim in sourceText; a 3-character quote like "abc" keeps it disabled. getInt
        // and getString throw if version, sourceText or sourceFingerprint is missing. The edited
        // value is always sent under the text key, whatever the kind.
        AlertDialog(onDismissRequest = { if (!busy) dismiss() }, confirmButton = { TextButton(enabled = !busy && text.value.isNotBlank() && reason.value.isNotBlank() && quote.value.length >= 4 && item.getString("sourceText").contains(quote.value), onClick = { save(JSONObject().put("expectedVersion", item.getInt("version")).put("text", text.value).put("quote", quote.value).put("due", due.value).put("status", status.value).put("reason", reason.value).put("sourceFingerprint", item.getString("sourceFingerprint"))) }) { Text("저장") } }, dismissButton = { TextButton(enabled = !busy, onClick = dismiss) { Text("닫기") } }, title = { Text(if (kind == 0) "기억 편집" else "약속·사건 편집") }, text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LabeledTextField(if (kind == 1) "설명" else "내용", text.value, { text.value = it }, maxLines = 3)
            LabeledTextField("근거 인용", quote.value, { quote.value = it }, maxLines = 3)
            // Shows or hides sourceText so the user can copy an exact quote from it.
            TextButton(onClick = { show.value = !show.value }) { Text(if (show.value) "원문 숨기기" else "원문 보기") }
            if (show.value) Text(item.getString("sourceText"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            LabeledTextField("기한", due.value, { due.value = it }, maxLines = 1)
            // Each chip sets status to its key; a status loaded from outside these four keys
            // highlights no chip but is kept until a chip is tapped.
            Text("상태", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold); FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("open", "done", "proposed", "declined").forEach { key -> FilterChip(selected = status.value == key, onClick = { status.value = key }, label = { Text(memoryStatusLabel(key)) }) } }
            LabeledTextField("수정 사유", reason.value, { reason.value = it }, maxLines = 3)
            TextButton(enabled = !busy, onClick = history, modifier = Modifier.fillMaxWidth()) { Text("수정 이력") }
        } },
        )
}

/**
 * Edits a project; unlike the item dialog it needs no quote, only a non-blank title and reason.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MemoryProjectEditDialog(project: JSONObject, busy: Boolean, dismiss: () -> Unit, history: () -> Unit, save: (JSONObject) -> Unit) {
    val title = remember { mutableStateOf(project.getString("title")) }
    val description = remember { mutableStateOf(project.optString("description")) }
    // getString throws if status is absent, while title and status are the only required fields.
    val status = remember { mutableStateOf(project.getString("status")) }
    val reason = remember { mutableStateOf("") }
    // optInt and optString fall back to 0 and an empty string when version or sourceFingerprint is
    // missing, so saving never throws on those.
    AlertDialog(onDismissRequest = { if (!busy) dismiss() }, confirmButton = { TextButton(enabled = !busy && title.value.isNotBlank() && reason.value.isNotBlank(), onClick = { save(JSONObject().put("expectedVersion", project.optInt("version")).put("title", title.value).put("description", description.value).put("status", status.value).put("reason", reason.value).put("sourceFingerprint", project.optString("sourceFingerprint"))) }) { Text("저장") } }, dismissButton = { TextButton(enabled = !busy, onClick = dismiss) { Text("닫기") } }, title = { Text("프로젝트 편집") }, text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        LabeledTextField("제목", title.value, { title.value = it }, maxLines = 1)
        LabeledTextField("설명", description.value, { description.value = it }, maxLines = 3)
        Text("상태", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold); FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("open", "done", "proposed", "declined").forEach { value -> FilterChip(selected = status.value == value, onClick = { status.value = value }, label = { Text(memoryStatusLabel(value)) }) } }
        LabeledTextField("수정 사유", reason.value, { reason.value = it }, maxLines = 3)
        Text("수정은 새 리비전 JSONL에 이전 값과 사유를 보관합니다.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The history callback is left to the caller; this dialog only disables it while busy.
        TextButton(enabled = !busy, onClick = history, modifier = Modifier.fillMaxWidth()) { Text("수정 이력") }
} }) }

// A titled text field: one line, or multi-line when more than one line is allowed.
@Composable
private fun LabeledTextField(label: String, value: String, onChange: (String) -> Unit, maxLines: Int = 1) =
    FormField(value, onChange, label, maxLines == 1)
