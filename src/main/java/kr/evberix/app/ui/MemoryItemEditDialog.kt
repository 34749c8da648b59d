/*
 * Lets the user edit a recognized memory item and hands the result to `save` as a JSON object
 * carrying the item's kind and id plus a `patch` of the edited fields. Editable copies of the
 * item's fields live in remembered Compose state. The confirm button is enabled only while those
 * copies pass the length and date checks. `busy` blocks both closing and saving.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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

// Dialog for reviewing a recognized memory item: its text, quote, due date and status,
// plus the reason the user gives for the change.
@Composable
fun MemoryItemEditDialog(
    item: JSONObject, busy: Boolean,
    dismiss: () -> Unit, save: (JSONObject) -> Unit,
) {
    // The state is seeded from `item` only on first composition, because `remember` has no key. A
    // different `item` passed later keeps the old values. `getString` throws if a key is missing,
    // while `due` uses `optString` because it can be absent.
    var text by remember { mutableStateOf(item.getString("text")) }
    var quote by remember { mutableStateOf(item.getString("quote")) }
    var due by remember { mutableStateOf(item.optString("due")) }
    var status by remember { mutableStateOf(item.getString("status")) }
    var reason by remember { mutableStateOf("") }
    var showSource by remember { mutableStateOf(false) }
    // Saving needs text that is not blank, a quote of at least 4 characters and a reason. For
    // commitments, due must be blank or match `ISO_DATE`. For example, a 3-character quote keeps
    // the button disabled.
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy && text.isNotBlank() && quote.length >= 4 && reason.isNotBlank()
                    && (item.getString("kind") != "commitment" || due.isBlank() || ISO_DATE.matches(due)),
                onClick = {
                    save(JSONObject().apply {
                        put("kind", item.getString("kind")); put("id", item.getString("id"))
                        put("patch", JSONObject().apply {
                            put("text", text); put("sourceQuote", quote)
                            put("reviewReason", reason); put("status", status)
                            // Only commitments send `due`, and a blank value is sent as JSON null
                            // rather than an empty string.
                            if (item.getString("kind") == "commitment") put("due", due.ifBlank { JSONObject.NULL })
                        })
                    })
                },
            ) { Text("변경 저장") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = dismiss) { Text("취소") } },
        title = { Text("인식된 내용 확인") },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                FlowRow {
                    // A kind with no entry in `memoryStatuses` shows no chips, so `status` stays
                    // at the item's original value.
                    memoryStatuses[item.getString("kind")].orEmpty().forEach { (value, label) ->
                        FilterChip(selected = status == value, onClick = { status = value }, label = { Text(label) })
                    }
                }
                // `take` truncates typed or pasted input: commitments keep 1000 characters, other
                // kinds 2000.
                FormField(text, { text = it.take(if (item.getString("kind") == "commitment") 1000 else 2000) }, "내용", false)
                // Input is cut at 10 characters, and its format is checked only when enabling the
                // confirm button.
                if (item.getString("kind") == "commitment") FormField(due, { due = it.take(10) }, "기한 · 미정이면 비움")
                TextButton(onClick = { showSource = !showSource }) {
                    Text(if (showSource) "현재 원문 접기" else "현재 원문 확인")
                }
                if (showSource) Text(item.getString("sourceText"))
                // This is capped at 1200 characters but must reach 4 before saving is allowed.
                FormField(quote, { quote = it.take(1200) }, "원문 근거", false)
                FormField(reason, { reason = it.take(2000) }, "변경·해결·완료를 확인한 이유", false)
                Text(
                    "상태 변경은 사용자 확인 이력으로 남습니다. 원문에 없는 해결 근거는 확인 이유에 기록해 주세요.",
                    style = MaterialTheme.typography.bodySmall, color = Muted,
                )
            }
        },
    )
}
