package kr.evberix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.newId
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RelationshipMemoryScreen(data: AppData, personId: String, vm: IeumViewModel, openPerson: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var allPeople by remember { mutableStateOf(false) }
    var noteQuery by remember { mutableStateOf("") }
    var chooseNote by remember { mutableStateOf(false) }
    var preparing by remember { mutableStateOf(false) }
    var prepared by remember { mutableStateOf<JSONObject?>(null) }
    var edit by remember { mutableStateOf<JSONObject?>(null) }
    var history by remember { mutableStateOf(false) }
    var remove by remember { mutableStateOf<JSONObject?>(null) }
    var revision by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // Splits the chosen note into memory candidates awaiting confirmation.
    fun prepare(noteId: String) {
        preparing = true
        error = null
        scope.launch {
            try {
                // A failed prepare leaves any earlier preparation in place; only a successful
                // response replaces it.
                prepared = vm.api.memory("POST", "/prepare", JSONObject().put("noteId", noteId))
            } catch (e: Throwable) {
                error = e.message ?: "자동 구성하지 못했어요"
            } finally {
                preparing = false
            }
        }
    }

    // Any change of person, scope or revision restarts this load and cancels one still running.
    // Incrementing revision is the only way the rest of the screen asks for a reload.
    LaunchedEffect(personId, allPeople, revision) {
        error = null
        loading = true
        try {
            // A null person id requests memories for every person; otherwise only this person's
            // are fetched. On failure the previous items stay on screen beside the error.
            items = vm.api.memoryItems(if (allPeople) null else personId)
        } catch (e: Throwable) {
            error = e.message ?: "관계 기억을 불러오지 못했어요"
        } finally {
            loading = false
        }
    }

    SectionTitle("관계 기억")
    Card {
        Text(
            "기본은 이 사람의 기억이며, 필요하면 전체 사람 범위로 넓혀 조회할 수 있어요.",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = { allPeople = false }) { Text(if (allPeople) "이 사람" else "이 사람 관계 기억") }
            TextButton(onClick = { allPeople = true }) { Text(if (allPeople) "전체 사람" else "전체 사람으로 보기") }
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = { revision += 1 },
                enabled = !loading,
            ) { Text(if (loading) "불러오는 중…" else "새로고침") }
        }
        error?.let { Notice(it, isError = true) }
    }

    Card {
        Text("1단계 · 확정 대기", color = accent, fontWeight = FontWeight.Bold)
        Text("후보와 사람, 관련도, 날짜를 보고 직접 확정하거나 제외해요.", color = muted, style = MaterialTheme.typography.bodySmall)
        // If the preparation has no requestId, one is generated and written into the preparation
        // itself, so pressing confirm again for the same candidates sends the same id. The
        // selection object is extended in place before it is sent.
        prepared?.let { pending ->
            PendingMemoryPreparation(
                preparation = pending,
                onPeople = { openPerson -> data.people.firstOrNull { it.id == personId }?.let(openPerson) },
                onDismiss = {
                    scope.launch {
                        try {
                            // Only a successful dismiss clears the pending candidates and reloads;
                            // on failure they remain so the user can retry.
                            vm.api.mutateMemory("POST", "/dismiss", JSONObject().put("sourceType", "note").put("sourceId", pending.getString("sourceId")))
                            prepared = null
                            revision += 1
                        } catch (e: Throwable) { error = e.message ?: "제외하지 못했어요" }
                    }
                },
                onConfirm = { selection ->
                    val body = selection
                        .put("sourceNoteId", pending.getString("sourceNoteId"))
                        .put("sourceFingerprint", pending.getString("sourceFingerprint"))
                        .put("requestId", pending.optString("requestId").ifBlank { pending.put("requestId", newId()).getString("requestId") })
                    vm.mutateMemory("POST", "/confirm", body) { prepared = null; revision += 1 }
                },
            )
        }
        // Blocked during prepare or load so a second preparation cannot start over the first; an
        // old error is cleared when the chooser opens.
        Button(onClick = { chooseNote = true; error = null }, enabled = !preparing && !loading, modifier = Modifier.fillMaxWidth()) {
            Text(if (preparing) "자동 구성하는 중…" else "기록을 공백 없는 근거로 나누고, 사람·관계를 자동으로 정리해요")
        }
    }

    Card {
        Text("2단계 · 확정된 기억", color = accent, fontWeight = FontWeight.Bold)
        // Edit stays disabled while a note is being prepared or items are loading.
        val busy = preparing
        items.forEach { item ->
            Text(item.optString("evidence"), style = MaterialTheme.typography.bodyMedium)
            val participants = item.optJSONArray("participants")
            // The range is empty when participants is missing, so the `!!` is never reached on
            // null. Participants whose personId matches no known person are dropped without
            // notice.
            val people = (0 until (participants?.length() ?: 0)).mapNotNull { index ->
                data.people.firstOrNull { it.id == participants!!.getJSONObject(index).optString("personId") }
            }
            FlowRow {
                people.forEach { p -> TextButton(onClick = { openPerson(p.id) }) { Text(p.name) } }
            }
            FlowRow {
                TextButton(
                    onClick = {
                        scope.launch {
                            try {
                                // The edit dialog opens only when the response carries run.input;
                                // otherwise nothing happens and no error is shown.
                                vm.api.memory("GET", "/items/${item.getString("id")}")?.optJSONObject("run")?.optJSONObject("input")?.let { edit = it }
                            } catch (e: Throwable) { error = e.message ?: "기억을 불러오지 못했어요" }
                        }
                    },
                    enabled = !busy && !loading,
                ) { Text("수정") }
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // Only whether a response came back is used; the dialog shows fixed
                            // text.
                            history = vm.api.memory("GET", "/items/${item.getString("id")}/history") != null
                        } catch (e: Throwable) { error = e.message ?: "이전 기억을 불러오지 못했어요" }
                    }
                }) { Text("이력") }
                TextButton(onClick = { remove = item }) { Text("삭제") }
            }
        }
    }

    if (chooseNote) AlertDialog(
        onDismissRequest = { chooseNote = false },
        title = { Text("기록 선택") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
            ) {
                FormField(noteQuery, { noteQuery = it }, "메모 내용·인맥으로 검색")
                Text("최근 100개씩 표시해요. 이전 기록은 내용으로 검색할 수 있어요.", color = muted, style = MaterialTheme.typography.bodySmall)
                // The note list follows the same scope toggle as the items. The query matches note
                // text or the person's name, ignoring case. Results are newest first, capped at
                // 100, with each label cut to 100 characters.
                data.notes.filter { note -> (allPeople || note.personId == personId) && (noteQuery.isBlank() || note.text.contains(noteQuery, true) || data.people.firstOrNull { it.id == note.personId }?.name?.contains(noteQuery, true) == true) }
                    .sortedByDescending { it.date }.take(100).forEach { note ->
                        TextButton(onClick = { chooseNote = false; prepare(note.id) }) { Text("${note.date} · ${note.text.take(100)}") }
                    }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { chooseNote = false }) { Text("닫기") } },
    )

    edit?.let { item ->
        var sourceDate by remember(item) { mutableStateOf(item.optString("eventDate")) }
        // Participants are read once into a list; later edits replace the list rather than the
        // item's array.
        var participants by remember(item) { mutableStateOf(List(item.optJSONArray("participants")?.length() ?: 0) { index -> item.optJSONArray("participants")!!.getJSONObject(index) }) }
        var revisionDate by remember(item) { mutableStateOf("") }
        var expectedUpdate by remember(item) { mutableStateOf("") }
        var editError by remember(item) { mutableStateOf<String?>(null) }
        AlertDialog(onDismissRequest = { edit = null }, title = { Text("확정 기억 수정") }, text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ParticipantEditor(participants, personId) { participants = it }
                FormField(sourceDate, { sourceDate = it }, "사건 시점 표현", hint = "원문 표현을 유지", modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 96.dp))
                Text(item.optString("evidence").ifBlank { "근거 문장 없음" }, color = muted, style = MaterialTheme.typography.bodySmall)
                Text("변경 근거", fontWeight = FontWeight.Bold)
                FormField(revisionDate, { revisionDate = it }, "UTC 유효 시작 시각", hint = "YYYY-MM-DDTHH:mm:ss.SSSZ")
                FormField(expectedUpdate, { expectedUpdate = it }, "기준 갱신 시각", hint = item.optString("updatedAtUtc"))
                // Defaults are capped at 300 and 1000 characters and are also sent when the user
                // clears the field.
                val defaultRevisionReason = "근거 원문: ${item.optString("evidence").take(300)}"
                var revisionReason by remember(item) { mutableStateOf(defaultRevisionReason) }
                val defaultRevisionEvidence = item.optString("evidence").take(1000)
                var revisionEvidence by remember(item) { mutableStateOf(defaultRevisionEvidence) }
                FormField(revisionReason, { revisionReason = it }, "이 변경을 하는 근거", hint = defaultRevisionReason, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 72.dp))
                FormField(revisionEvidence, { revisionEvidence = it }, "관계 속성 변경 근거", hint = defaultRevisionEvidence, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 72.dp))
                editError?.let { Notice(it, isError = true) }
            }
        }, confirmButton = {
            TextButton(onClick = {
                try {
                    // Both dates are parsed before the participant check. Any
                    // IllegalArgumentException or IllegalStateException raised here appears in the
                    // dialog instead of closing it.
                    val parsedRevisionDate = parseIso(revisionDate)
                    // Sent as expectedUpdatedAtUtc; the field hint shows the item's updatedAtUtc
                    // for reference.
                    val parsedExpectedUpdate = parseIso(expectedUpdate)
                    if (participants.isEmpty()) error("등장인물이 최소 1명 필요해요")
                    // Each participant's relationship is reduced to mode and userRelation. The
                    // event phrase is always sent as preserve_phrase, trimmed.
                    vm.mutateMemory("PUT", "/items/${item.getString("id")}", JSONObject()
                        .put("participants", JSONArray(participants.map { person -> JSONObject().put("personId", person.getString("personId")).put("relationship", JSONObject().put("mode", person.getJSONObject("relationship").getString("mode")).put("userRelation", person.getJSONObject("relationship").optString("userRelation"))) }))
                        .put("sourceDate", JSONObject().put("mode", "preserve_phrase").put("phrase", sourceDate.trim()))
                        .put("revisionDate", parsedRevisionDate).put("expectedUpdatedAtUtc", parsedExpectedUpdate)
                        .put("reason", revisionReason.trim().ifBlank { defaultRevisionReason })
                        .put("relationshipEvidence", revisionEvidence.trim().ifBlank { defaultRevisionEvidence })
                        .put("relationshipEvidenceSource", "user_statement")) { edit = null; revision += 1 }
                } catch (exception: IllegalArgumentException) { editError = exception.message } catch (exception: IllegalStateException) { editError = exception.message }
            }, enabled = participants.isNotEmpty() && !(revisionDate.isBlank() || expectedUpdate.isBlank())) { Text("저장") }
        }, dismissButton = { TextButton(onClick = { edit = null }) { Text("취소") } })
    }
    // Each delete confirmation sends a fresh requestId. The dialog closes and the list reloads
    // only through the success callback.
    remove?.let { item -> ConfirmDialog("이 기억을 삭제할까요?", "출처 원문과 감사 기록은 보존하고, 이 개인 기억만 비활성화해요.", "삭제",
        { remove = null }, { vm.mutateMemory("POST", "/items/${item.getString("id")}/expire", JSONObject().put("requestId", newId())) { remove = null; revision += 1 } }) }
    if (history) AlertDialog(onDismissRequest = { history = false }, title = { Text("이전 시점 기억") }, text = { Text("이전·현재 확정 기억은 인물별로 조회돼요. 날짜와 사건 시점 표현을 확인한 뒤 닫아주세요.") }, confirmButton = {}, dismissButton = { TextButton(onClick = { history = false }) { Text("닫기") } })
}
