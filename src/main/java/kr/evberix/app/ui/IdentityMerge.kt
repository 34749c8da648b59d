/*
 * Compose UI for merging one person record into another and for reviewing and undoing past merges.
 * In MergePersonDialog the user picks a person to keep and ticks which conflicting profile fields
 * should take the merged person's value. The dialog then fetches a server preview through the
 * preview callback and asks for confirmation before calling save. Any change to data, target or
 * field choice throws away the preview, so save only ever sends a revision from a preview matching
 * the current choices. MergeHistoryPanel lists merge records and opens a confirmation dialog that
 * calls undo with the record id and a request id.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kr.evberix.app.data.MergeHistoryItem
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.Person
import kr.evberix.app.domain.newId

private val profileLabels = linkedMapOf(
    "name" to "이름",
    "organization" to "소속",
    "role" to "직책",
    "phone" to "전화",
    "email" to "이메일",
    "socialUrl" to "SNS",
)

@Composable
fun MergePersonDialog(
    data: AppData,
    sourceId: String,
    busy: Boolean,
    preview: suspend (String, String, Set<String>) -> org.json.JSONObject,
    save: (String, String, Int, Set<String>, String) -> Unit,
    dismiss: () -> Unit,
) {
    // When the source id matches no person, the dialog draws nothing and dismiss is not called.
    val source = data.people.firstOrNull { it.id == sourceId } ?: return
    var targetId by remember(sourceId) { mutableStateOf("") }
    var fields by remember(sourceId) { mutableStateOf(setOf<String>()) }
    var result by remember { mutableStateOf<org.json.JSONObject?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    var fetching by remember { mutableStateOf(false) }
    var confirmed by remember { mutableStateOf(false) }
    // Tags the current preview and is passed to save, so one saved merge carries the id of the
    // selection it was previewed for.
    var requestId by remember { mutableStateOf(newId()) }
    val scope = rememberCoroutineScope()
    // Null while no target is picked (targetId starts empty) or when the picked id no longer
    // exists in data.
    val target = data.people.firstOrNull { it.id == targetId }
    // The comparator sorts on a Boolean, and false orders before true, so people whose name equals
    // the source's come first. The sort is stable, so each group keeps data order. For example,
    // with source "Kim" and people [Lee, Kim], Kim is listed first.
    val candidates = data.people
        .filter { it.id != sourceId }
        .sortedWith(compareBy<Person> { it.name != source.name })
    LaunchedEffect(data, targetId, fields) {
        result = null
        confirmed = false
        requestId = newId()
    }
    // Outside taps and back are ignored while a save or preview is running.
    val onDismiss = remember(busy, dismiss) { { if (!busy && !fetching) dismiss() } }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val save: () -> Unit = remember(save, sourceId, targetId, fields) {
                {
                    // The revision comes from the preview response, not from local data, and the
                    // save button stays disabled until that preview exists and the user has ticked
                    // the confirmation box.
                    result?.let {
                        save(sourceId, targetId, it.getInt("revision"), fields, requestId)
                    }
                }
            }
            TextButton(save, enabled = result != null && confirmed && !busy && !fetching) { Text("병합 저장") }
        },
        dismissButton = { TextButton(dismiss, enabled = !busy && !fetching) { Text("취소") } },
        title = { Text("인물 병합") },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("합칠 인물: ${source.name} · ${source.organization}")
                Text("아래 인물의 ID를 유지하고 기록을 연결합니다. 이름이 같아도 다른 사람일 수 있어요.", color = Muted)
                // While a request runs, the picker is replaced by read-only text so the target
                // cannot change under it.
                if (!fetching && !busy) {
                    PersonPicker(candidates, targetId) {
                        targetId = it
                        fields = setOf()
                        result = null
                        confirmed = false
                        failure = null
                    }
                } else {
                    Text("유지할 인물: ${target?.name.orEmpty()} · ${target?.organization.orEmpty()}")
                }
                if (target != null && !fetching && !busy) {
                    Text("값이 다르면 기본적으로 유지할 인물의 정보를 사용해요. 빈 항목은 자동으로 채워요.", color = Muted)
                    val sourceValues = listOf(
                        source.name,
                        source.organization,
                        source.role,
                        source.phone,
                        source.email,
                        source.socialUrl,
                    )
                    val targetValues = listOf(
                        target.name,
                        target.organization,
                        target.role,
                        target.phone,
                        target.email,
                        target.socialUrl,
                    )
                    // A checkbox appears only when both values are non-blank and differ. For
                    // example, source phone "010" with an empty target phone gets no row, since
                    // blanks are filled automatically. A ticked field uses the source value; an
                    // unticked one keeps the target's.
                    profileLabels.keys.forEachIndexed { index, field ->
                        if (sourceValues[index].isNotBlank() && targetValues[index].isNotBlank() &&
                            sourceValues[index] != targetValues[index]
                        ) {
                            val checked = field in fields
                            val onCheckedChange = remember(fields, field) {
                                { enabled: Boolean ->
                                    fields = if (enabled) fields + field else fields - field
                                    result = null
                                    confirmed = false
                                }
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(checked, onCheckedChange)
                                Column {
                                    Text("${profileLabels[field]} · 합칠 인물 값 사용")
                                    Text("${sourceValues[index]} ← ${targetValues[index]}", color = Muted, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    // Launched in the composition's scope, so closing the dialog cancels the
                    // request.
                    val preview: () -> Unit = remember(scope, preview, sourceId, targetId, fields) {
                        {
                            fetching = true
                            failure = null
                            result = null
                            confirmed = false
                            scope.launch {
                                // The id is captured before the suspend call so it can be compared
                                // with the live value when the response returns.
                                val request = requestId
                                try {
                                    val response = preview(sourceId, targetId, fields)
                                    // Ignore a preview that arrives after the selection has changed.
                                    if (request == requestId) result = response
                                } catch (e: CancellationException) {
                                    // Leaving the dialog cancels the request; that is not a failure.
                                    throw e
                                } catch (e: Exception) {
                                    // Falls back to a generic message when the exception has none.
                                    failure = e.message ?: "미리보기를 불러오지 못했어요."
                                } finally {
                                    // Runs on success, failure and cancellation, so the controls
                                    // are re-enabled in every case.
                                    fetching = false
                                }
                            }
                        }
                    }
                    OutlinedButton(preview) { Text("병합 미리보기") }
                }
                if (fetching) LinearProgressIndicator(Modifier.fillMaxWidth())
                failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Expects a moved object with notes, tasks, updates and memberships counts, plus
                // selfRelationsRemoved and duplicateRelationsCombined at the top level.
                result?.let { preview ->
                    val moved = preview.getJSONObject("moved")
                    Text("이동: 메모 ${moved.getInt("notes")} · 약속 ${moved.getInt("tasks")} · 근황 ${moved.getInt("updates")} · 소속 이력 ${moved.getInt("memberships")}")
                    Text(
                        "관계 정리: 자기 관계 ${preview.getInt("selfRelationsRemoved")}개 제외 · 겹치는 관계 ${preview.getInt("duplicateRelationsCombined")}개 근거 통합",
                        color = Muted,
                    )
                    Text(
                        "구별 메모와 관심사는 모두 보존해요. 선택하지 않은 프로필 값은 되돌리기가 가능한 동안만 복구용으로 보관해요.",
                        color = Muted,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Cleared again by every path that resets result, so each new preview must
                        // be confirmed afresh.
                        Checkbox(confirmed, { confirmed = it }, enabled = !busy)
                        Text("같은 사람임을 확인했어요.")
                    }
                    Text("병합 뒤 다른 편집이 없을 때 설정의 병합 이력에서 되돌릴 수 있어요.", color = Muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

@Composable
fun MergeHistoryPanel(
    items: List<MergeHistoryItem>,
    busy: Boolean,
    reload: () -> Unit,
    undo: (String, String) -> Unit,
) {
    // A non-null value opens the undo confirmation dialog for that record.
    var selected by remember { mutableStateOf<MergeHistoryItem?>(null) }
    // Regenerated each time a row's undo button is pressed. Retrying from the same open dialog
    // reuses the id, while reopening gets a new one.
    var undoId by remember { mutableStateOf(newId()) }
    // After items reload, the dialog closes only when the list contains the selected id now marked
    // undone; otherwise it stays open.
    LaunchedEffect(items) {
        if (items.any { it.id == selected?.id && it.undone }) selected = null
    }
    Section("병합 이력과 복구")
    Text("서버 계정에서 합친 기록을 확인해요. 병합 이후 편집이 있으면 되돌리기가 제한됩니다.", color = Muted)
    OutlinedButton(reload, enabled = !busy) { Text("이력 새로고침") }
    items.forEach { item ->
        Panel(Modifier.padding(top = 8.dp)) {
            Text("${item.sourceName} → ${item.targetName}")
            // For an ISO-8601 timestamp, keeps the first 19 characters (date and time to the
            // second), dropping fractions and zone, and shows a space instead of the T separator.
            Text(item.createdAt.take(19).replace('T', ' '), color = Muted, style = MaterialTheme.typography.bodySmall)
            // Undone takes precedence, so an undone record shows as restored even if canUndo is
            // also set.
            Text(
                if (item.undone) "복구 완료" else if (item.canUndo) "되돌리기 가능" else "이후 변경이 있어 복구 제한",
                color = Muted,
            )
            if (item.canUndo) {
                TextButton(
                    {
                        selected = item
                        undoId = newId()
                    },
                    enabled = !busy,
                ) { Text("되돌리기") }
            }
        }
    }
    selected?.let { item ->
        val onDismissRequest = remember(busy) { { if (!busy) selected = null } }
        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = {
                val undo = remember(undo, item) { { undo(item.id, undoId) } }
                TextButton(undo, enabled = !busy) { Text("되돌리기") }
            },
            dismissButton = { TextButton({ selected = null }, enabled = !busy) { Text("닫기") } },
            title = { Text("병합 되돌리기") },
            text = {
                Text(
                    "합쳐진 인물을 다시 별도 인물로 만들고, 이 병합으로 이동한 기록만 원래 위치로 돌려놓아요.",
                )
            },
        )
    }
}
