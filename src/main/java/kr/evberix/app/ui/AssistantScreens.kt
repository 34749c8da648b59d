/*
 * Shows two dialogs that keep only local Compose state and hand every real action to caller
 * lambdas. The card dialog shows an assistant card's details and evidence and runs a draft flow:
 * the suspending prepare callback fills currentDraft and edited. The user reviews, edits and
 * confirms the draft, then save stores it, and a linked task can be marked done through a second
 * confirmation dialog. The settings dialog seeds its fields from feed.settings JSON and builds a
 * fresh JSONObject on save. The caller's busy flag and a local working flag together decide which
 * controls are enabled.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kr.evberix.app.domain.AssistantCard
import kr.evberix.app.domain.AssistantDraft
import kr.evberix.app.domain.AssistantFeed
import kr.evberix.app.domain.Person
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

@Composable
internal fun AssistantCardDialog(
    card: AssistantCard,
    busy: Boolean,
    dismiss: () -> Unit,
    prepare: suspend (id: String, mode: String) -> AssistantDraft,
    save: (id: String, text: String, completed: () -> Unit) -> Unit,
    person: () -> Unit,
    source: (String) -> Unit,
    chat: (AssistantDraft?) -> Unit,
    autoPrepare: Boolean = false,
    completeTask: (taskId: String, completed: () -> Unit) -> Unit = { _, _ -> },
) {
    // Opens the nested confirmation dialog; it is cleared by cancel or by the completion callback
    // passed to completeTask.
    var confirmTask by remember { mutableStateOf(false) }
    // The scope is tied to this composition, so leaving the dialog cancels any prepare call still
    // running.
    val scope = rememberCoroutineScope()
    // Keyed by card.id, so showing a different card resets the draft and its edited text.
    val currentDraft = remember(card.id) { mutableStateOf<AssistantDraft?>(null) }
    val edited = remember(card.id) { mutableStateOf("") }
    // Unlike the draft state, working and message are remembered without a key, so they outlive a
    // card change within the same composition.
    val working = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Unsaved edits per draft id, kept while another draft is prepared.
    val pendingEdits = remember(card.id) { mutableMapOf<String, String>() }
    var showEvidence by remember { mutableStateOf(false) }
    // Keyed on the edited text and draft id: every keystroke or new draft recreates this as false,
    // so the box must be ticked again after the last edit before saving is enabled.
    val reviewed = remember(edited.value, currentDraft.value?.id) { mutableStateOf(false) }
    // If the result is already saved, its stored text is shown; otherwise a stashed edit for the
    // same draft id wins over the fresh text. Example: the user edits unsaved draft "a", asks for
    // a message draft "b", then asks for a briefing that returns "a" again, and the earlier edit
    // of "a" comes back.
    fun startDraft(mode: String) {
        scope.launch {
            working.value = true
            message.value = ""
            // Stashes the current edit before the request, so it is kept even if prepare fails.
            currentDraft.value?.id?.let { pendingEdits[it] = edited.value }
            try {
                val next = prepare(card.id, mode)
                currentDraft.value = next
                edited.value = if (next.saved) next.text else pendingEdits[next.id] ?: next.text
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops, instead of the
                // cancellation being shown as an error message.
                throw error
            } catch (error: Exception) {
                // Uses a fixed fallback text when the exception carries no message.
                message.value = error.message ?: "초안을 준비하지 못했어요. 다시 시도해 주세요."
            } finally {
                // Runs after success, failure or cancellation, so the buttons are always
                // re-enabled.
                working.value = false
            }
        }
    }
    // Runs once per card id and only when autoPrepare is set, always in briefing mode.
    LaunchedEffect(card.id) { if (autoPrepare) startDraft("briefing") }
    // Outside taps are ignored while a request is running, so the dialog cannot close halfway
    // through prepare or save.
    AlertDialog(
        onDismissRequest = { if (!busy && !working.value) dismiss() },
        confirmButton = { TextButton(dismiss, enabled = !busy && !working.value) { Text("닫기") } },
        title = { Text(card.title) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(card.subtitle, color = AccentInk)
                Text(card.reason, color = Muted)
                if (card.checkedAt.isNotBlank()) {
                    // Parses checkedAt as an ISO-8601 instant and formats it in Asia/Seoul time as
                    // MM/dd HH:mm; if parsing fails, it shows the first 10 characters of the raw
                    // string.
                    val checkedAt =
                        runCatching {
                            Instant.parse(card.checkedAt)
                                .atZone(ZoneId.of("Asia/Seoul"))
                                .format(DateTimeFormatter.ofPattern("MM/dd HH:mm"))
                        }.getOrDefault(card.checkedAt.take(10))
                    Text("마지막 가져온 시점 · $checkedAt", color = Muted, style = MaterialTheme.typography.bodySmall)
                }
                if (card.sourceUrl.isNotBlank()) TextButton({ source(card.sourceUrl) }) { Text("원문 열기") }
                // Toggles the evidence list; the collapsed label shows how many evidence items the
                // card has.
                TextButton({ showEvidence = !showEvidence }) {
                    Text(if (showEvidence) "근거 접기" else "선정 이유 · 근거 ${card.evidence.size}개 보기")
                }
                if (showEvidence) {
                    card.evidence.forEach { evidence ->
                        Panel {
                            Text(evidence.label, style = MaterialTheme.typography.titleSmall)
                            Text(evidence.detail, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // The explanatory hint appears only until the first draft exists.
                if (currentDraft.value == null) {
                    Text(
                        "버튼을 누르면 관련 기록을 OpenAI로 정리해 검토할 초안을 준비해요. 일정·메모 안의 제안과 확인된 사실을 구분해 주세요.",
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (working.value) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("관련 기록을 읽고 초안을 준비하고 있어요…", color = Muted)
                }
                if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error)
                // Both draft buttons are hidden while a request runs, so a second prepare cannot
                // start on top of the first.
                if (!working.value) {
                    OutlinedButton({ startDraft("briefing") }, Modifier.fillMaxWidth(), enabled = !busy) {
                        Text(if (currentDraft.value == null) "AI로 준비 내용 정리" else "준비 메모 다시 확인")
                    }
                    OutlinedButton({ startDraft("message") }, Modifier.fillMaxWidth(), enabled = !busy) { Text("AI로 메시지 초안 작성") }
                }
                // A saved draft is shown as read-only text; an unsaved one gets an editable field
                // plus the review gate.
                currentDraft.value?.let { draft ->
                    Tag(if (draft.saved) "검토한 메모 저장됨" else "확인 전 초안")
                    if (draft.saved) {
                        Text(draft.text)
                    } else {
                        // Input is cut to 20,000 characters, and the field label depends on
                        // whether the draft mode is "message".
                        FormField(
                            edited.value,
                            { edited.value = it.take(20_000) },
                            if (draft.mode == "message") "검토할 메시지 초안" else "검토할 준비 메모",
                            false,
                        )
                        Row {
                            Checkbox(reviewed.value, { reviewed.value = it }, enabled = !busy && !working.value)
                            Text(
                                "내용을 확인했어요. 내 기록에 저장합니다.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Saving needs the ticked review box, non-blank text, and no caller or
                        // local work in progress.
                        PrimaryButton(
                            "확인하고 메모로 저장",
                            enabled = reviewed.value && edited.value.isNotBlank() && !busy && !working.value,
                        ) {
                            // The caller runs this completion after saving, and it marks the local
                            // copy saved with the edited text, which switches the view to the
                            // read-only branch.
                            save(draft.id, edited.value) {
                                currentDraft.value = draft.copy(text = edited.value, saved = true)
                            }
                        }
                    }
                    Text(
                        "연락 메시지는 초안이에요. 이 화면에서 메일을 보내거나 외부 일정을 바꾸지 않아요.",
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Passes the current draft, or null if none was prepared, to the chat callback.
                TextButton({ chat(currentDraft.value) }, enabled = !busy && !working.value) { Text("이 카드로 더 묻기") }
                TextButton(person, enabled = !busy && !working.value) { Text("이 인맥 열기") }
                // Shown only for cards linked to a task, and it asks for confirmation instead of
                // completing the task directly.
                if (card.taskId.isNotBlank()) {
                    OutlinedButton({ confirmTask = true }, enabled = !busy && !working.value) { Text("완료한 할 일로 기록") }
                }
            }
        },
    )
    // The completion callback closes both this confirmation and the card dialog; cancelling closes
    // only the confirmation.
    if (confirmTask) {
        AlertDialog(
            onDismissRequest = { if (!busy) confirmTask = false },
            confirmButton = {
                TextButton(
                    { completeTask(card.taskId) { confirmTask = false; dismiss() } },
                    enabled = !busy,
                ) { Text("할 일 기록에 남기기") }
            },
            dismissButton = {
                TextButton({ confirmTask = false }, enabled = !busy) { Text("취소") }
            },
            title = { Text("할 일을 완료로 바꿀까요?") },
            text = {
                Text(
                    "앱은 처음 있던 일정·메일을 삭제하지 않고, 사용자의 기록에 완료 표시만 남깁니다. 실제 처리 여부를 직접 확인한 경우에만 눌러 주세요.",
                )
            },
        )
    }
}

/**
 * Every state below is remembered without keys, so it is read from feed.settings once per
 * composition; later changes to the feed while the dialog is open are not picked up.
 */
@Composable
internal fun AssistantSettingsDialog(
    feed: AssistantFeed,
    people: List<Person>,
    busy: Boolean,
    dismiss: () -> Unit,
    save: (JSONObject, () -> Unit) -> Unit,
) {
    val settings = feed.settings
    // Missing keys fall back to the defaults written here: briefing on and background mode "auto".
    val autoBriefing = remember {
        mutableStateOf(settings.optBoolean("homeBriefingEnabled", true))
    }
    val backgroundMode = remember {
        mutableStateOf(settings.optString("backgroundMode", "auto"))
    }
    val focusTopic = remember {
        mutableStateOf(settings.optString("focusTopic"))
    }
    val enabled = remember { mutableStateOf(settings.optBoolean("reconnectEnabled")) }
    // Keeps only ids that match someone in people, so ids of people who no longer exist are
    // dropped on the next save.
    val selected = remember {
        val ids = settings.optJSONArray("favoritePersonIds")
        mutableStateOf(
            if (ids == null) emptySet()
            else (0 until ids.length()).map(ids::getString)
                .filter { id -> people.any { it.id == id } }.toSet(),
        )
    }
    // The value is held as text for the input field and defaults to 60.
    val days =
        remember { mutableStateOf(settings.optInt("reconnectDays", 60).toString()) }
    // Hidden kinds are read as stored, with no check against the kinds listed further down.
    val hidden = remember {
        val values = settings.optJSONArray("hiddenKinds")
        mutableStateOf(
            if (values == null) emptySet()
            else (0 until values.length()).map(values::getString).toSet(),
        )
    }
    var choosingPerson by remember { mutableStateOf(false) }
    val parsedDays = days.value.toIntOrNull()
    // The day count is validated only while reconnect is on. For example, with reconnect off, "7"
    // still allows saving and is written as 14 after coercion.
    val canSave = !busy && (!enabled.value || (parsedDays != null && parsedDays in 14..365))
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        confirmButton = {
            TextButton(
                {
                    // Builds a fresh object rather than changing the loaded one. The day count is
                    // coerced into range, so "500" becomes 365, "7" becomes 14, and empty text
                    // becomes 60. The focus topic is trimmed, cardLimit is always 3, and dismiss
                    // is passed as the completion.
                    save(
                        JSONObject()
                            .put("homeBriefingEnabled", autoBriefing.value)
                            .put("backgroundMode", backgroundMode.value)
                            .put("hiddenKinds", JSONArray(hidden.value.toList()))
                            .put("favoritePersonIds", JSONArray(selected.value.toList()))
                            .put("reconnectEnabled", enabled.value)
                            .put("reconnectDays", days.value.toIntOrNull()?.coerceIn(14, 365) ?: 60)
                            .put("focusTopic", focusTopic.value.trim())
                            .put("cardLimit", 3),
                        dismiss,
                    )
                },
                enabled = canSave,
            ) { Text("저장") }
        },
        dismissButton = { TextButton(dismiss, enabled = !busy) { Text("취소") } },
        title = { Text("Today 준비 기준") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 470.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row {
                    Switch(
                        autoBriefing.value,
                        { autoBriefing.value = it },
                        enabled = !busy,
                    )
                    Text(
                        "홈 일정·관계 브리핑 자동 준비",
                        Modifier.padding(start = 10.dp, top = 10.dp),
                    )
                }
                Text(
                    "앱을 사용하는 동안 승인한 일정·메일과 인맥 기록을 연결해 준비해요. 브리핑은 잠시 캐시되며, 끄면 자동 조회를 중지합니다.",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )

                Text("배경 분위기", style = MaterialTheme.typography.titleMedium)
                // Single choice: tapping a chip replaces backgroundMode, so exactly one option is
                // selected.
                FlowRow {
                    listOf(
                        "auto" to "상황별 자동",
                        "sea" to "바다로 고정",
                        "slate" to "차분한 그레이",
                    ).forEach { (value, label) ->
                        FilterChip(
                            selected = backgroundMode.value == value,
                            onClick = { backgroundMode.value = value },
                            label = { Text(label) },
                            enabled = !busy,
                        )
                    }
                }
                Text(
                    "자동 모드는 카드 유형에 맞춰 준비된 사진과 색상을 선택해요. 새 이미지를 생성하지 않아요.",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The focus topic is cut to 120 characters as it is typed.
                FormField(
                    focusTopic.value,
                    { focusTopic.value = it.take(120) },
                    "관심 주제 · 예: 제품 디자인",
                )
                TextButton(
                    { choosingPerson = !choosingPerson },
                    enabled = !busy,
                ) {
                    Text("중요 인맥 ${selected.value.size}명 선택")
                }
                if (choosingPerson) {
                    // The picker lists only people not yet chosen, and additions stop once 50 are
                    // selected.
                    PersonPicker(
                        people.filter { it.id !in selected.value },
                        "",
                        "중요 인맥 추가",
                    ) { id ->
                        if (selected.value.size < 50) selected.value = selected.value + id
                    }
                }
                // Each chip removes its person when clicked; a generic label is used if no person
                // matches the id.
                for (id in selected.value) {
                    val label = people.firstOrNull { it.id == id }?.name ?: "인맥"
                    InputChip(
                        true,
                        { selected.value = selected.value - id },
                        label = { Text("$label · 해제") },
                        enabled = !busy,
                    )
                }
                Row {
                    Switch(enabled.value, { enabled.value = it }, enabled = !busy)
                    Text(
                        "중요 인맥의 이전 이야기 이어가기",
                        Modifier.padding(start = 10.dp),
                    )
                }
                // The field accepts digits only, at most three of them, so up to 999 can be
                // entered before the save-time coercion.
                if (enabled.value) {
                    FormField(
                        days.value,
                        { days.value = it.filter(Char::isDigit).take(3) },
                        "마지막 저장 기록 기준 일수 · 14~365",
                    )
                }
                Text(
                    "실제 연락 여부를 추정하지 않고, 선택한 중요 인맥의 앱 기록 기준으로만 제안해요.",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )

                Text("홈에 표시할 카드", style = MaterialTheme.typography.titleMedium)
                // Checkbox state is inverted: checked means the kind is absent from hidden, and
                // unchecking adds it to the set.
                listOf(
                    "meeting" to "만남 준비",
                    "promise" to "약속 챙기기",
                    "recap" to "이야기 정리",
                    "change" to "명함 변경",
                    "network" to "관심 주제 인맥",
                    "reconnect" to "이전 이야기",
                ).forEach { (kind, label) ->
                    Row {
                        Checkbox(
                            !hidden.value.contains(kind),
                            { shown ->
                                hidden.value =
                                    if (shown) hidden.value - kind else hidden.value + kind
                            },
                            enabled = !busy,
                        )
                        Text(label, Modifier.padding(top = 12.dp))
                    }
                }
            }
        },
    )
}
