/*
 * Renders a chat screen. Each question is answered either by an optional server query function or
 * locally by RecordQuery over AppData, and each question and answer pair is kept as a ChatExchange
 * in the ChatConversation's exchanges list. send adds a pending placeholder, or replaces one in
 * place for a retry, then launches a coroutine. That coroutine later swaps the placeholder, found
 * by id, for the finished answer, an offline fallback or an interrupted entry. While any exchange
 * is pending, sending is ignored and the clear button and AI switch are disabled. A pendingPrompt
 * set on the conversation from outside is sent once nothing is pending, and each answer's evidence
 * opens through openSource or open.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kr.evberix.app.domain.Answer
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.ChatTurn
import kr.evberix.app.domain.RecordQuery
import kr.evberix.app.domain.newId

/**
 * serverQuery receives the trimmed question, the person id, the AI switch and the recent history
 * turns; when it is null every answer comes from RecordQuery. Exchanges live on conversation
 * rather than in this composable's own state, so whoever supplies conversation decides how long
 * the history lasts.
 */
@Composable
fun ChatScreen(
    d: AppData,
    selectedId: String?,
    onSelect: (String?) -> Unit,
    open: (String) -> Unit,
    serverQuery: (suspend (String, String?, Boolean, List<ChatTurn>) -> Answer)? = null,
    conversation: ChatConversation = remember { ChatConversation() },
    openSource: (String) -> Unit = {},
) {
    // draft, useAi and showOptions survive configuration changes through rememberSaveable, while
    // confirmClear uses plain remember, so an open clear dialog is not restored after recreation.
    var draft by rememberSaveable { mutableStateOf("") }
    var useAi by rememberSaveable { mutableStateOf(true) }
    var showOptions by rememberSaveable { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    val exchanges = conversation.exchanges
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()
    val keyboard = LocalSoftwareKeyboardController.current
    // Recomputed on every recomposition from the list, so busy clears as soon as the last
    // placeholder is replaced with a non-pending entry.
    val busy = exchanges.any { it.pending }
    val pendingPrompt = conversation.pendingPrompt

    // personId defaults to the current selection; retryId reuses an existing exchange's id and
    // position instead of appending a new one.
    fun send(question: String, personId: String? = selectedId, retryId: String? = null) {
        if (question.isBlank() || busy) return
        val id = retryId ?: newId()
        // Capped at 2000 characters, the same limit applied to the draft field and voice input.
        val trimmed = question.trim().take(2000)
        val placeholder = ChatExchange(id, trimmed, personId)
        // A retry whose id is no longer in the list, for example after the conversation was
        // cleared, gives -1, and the request is dropped by the next line.
        val insertIndex = if (retryId != null) exchanges.indexOfFirst { it.id == retryId } else exchanges.size
        if (insertIndex < 0) return
        // History comes only from exchanges before the insertion point, skipping pending,
        // unanswered and retryable ones. Each contributes a user turn and an assistant turn capped
        // at 4000 characters, and takeLast(12) keeps six exchanges: with 10 completed exchanges
        // there are 20 turns, and exchanges 5 through 10 are sent.
        val history = exchanges.take(insertIndex).filter { !it.pending && it.answer != null && !it.retry }
            .flatMap { listOf(ChatTurn("user", it.question), ChatTurn("assistant", it.answer!!.text.take(4000))) }
            .takeLast(12)
        // A new question is appended and the draft emptied; a retry overwrites its old entry so
        // the item key and position stay the same and the draft is left alone.
        if (retryId == null) {
            exchanges.add(placeholder)
            draft = ""
        } else {
            exchanges[insertIndex] = placeholder
        }
        keyboard?.hide()
        // rememberCoroutineScope cancels this job when ChatScreen leaves composition, which lands
        // in the outer catch below.
        scope.launch {
            // Built before the request so the outer catch can install it without doing any further
            // work.
            val interrupted = placeholder.copy(answer = Answer("답변이 중단됐어요. 다시 시도해 주세요."), pending = false, retry = true)
            // The outer try catches what escapes the inner one: cancellation rethrown by it, any
            // Throwable that is not an Exception, and an exception thrown by the local fallback
            // inside the inner catch.
            val done = try {
                try {
                    // The elvis branch runs only when serverQuery is null, because the call itself
                    // returns a non-null Answer.
                    val answer = serverQuery?.invoke(trimmed, personId, useAi, history)
                        ?: RecordQuery().answer(trimmed, d, personId)
                    placeholder.copy(answer = answer, pending = false)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // On a failed server call the local records still give an answer, but the
                    // entry is flagged retry so the user can send it to the server again.
                    val fallback = RecordQuery().answer(trimmed, d, personId)
                    val offlineAnswer = fallback.copy(text = "연결이 원활하지 않아 기기에 저장된 기록으로 확인했어요. 다시 시도할 수 있어요.\n\n${fallback.text}")
                    placeholder.copy(answer = offlineAnswer, pending = false, retry = true)
                }
            } catch (stopped: Throwable) {
                // Leave a retryable entry behind when the request is cancelled or fails unexpectedly
                val currentIndex = exchanges.indexOfFirst { it.id == placeholder.id }
                // The entry is looked up by id again because the list may have changed while the
                // request ran; if it is gone, nothing is written. Rethrowing keeps cancellation
                // propagating to the scope.
                if (currentIndex >= 0) exchanges[currentIndex] = interrupted
                throw stopped
            }
            // Same lookup by id as above: a result for an exchange that was cleared meanwhile is
            // silently dropped.
            val currentIndex = exchanges.indexOfFirst { it.id == placeholder.id }
            if (currentIndex >= 0) exchanges[currentIndex] = done
        }
    }
    // Keyed on the prompt and busy, the effect reruns when a new prompt arrives and again when
    // busy drops, so a prompt set during a running request waits until it finishes. It is sent
    // with the current selection and cleared afterwards so it is not sent twice.
    LaunchedEffect(pendingPrompt, busy) {
        val prompt = conversation.pendingPrompt
        if (prompt != null && !busy) {
            send(prompt)
            conversation.pendingPrompt = null
        }
    }
    // busy is a key so the list scrolls again when the pending placeholder turns into the answer,
    // not only when an exchange is added.
    LaunchedEffect(exchanges.size, busy) {
        if (exchanges.isNotEmpty()) list.animateScrollToItem(exchanges.lastIndex)
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("관계를 잇는 대화", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        if (serverQuery != null && useAi) "인맥 · Gmail · Calendar를 함께 검색" else "저장된 기록 검색",
                        color = Muted, fontSize = 12.sp,
                    )
                }
                // Disabled while a request runs, so clearing cannot remove a placeholder that a
                // coroutine is still filling.
                IconButton(onClick = { confirmClear = true }, enabled = !busy && exchanges.isNotEmpty()) {
                    Icon(Icons.Outlined.Delete, contentDescription = "대화 지우기", tint = Muted)
                }
            }
            TextButton(onClick = { showOptions = !showOptions }, contentPadding = PaddingValues(0.dp)) {
                Text(
                    if (selectedId != null) {
                        // A selectedId that matches no person falls back to the generic options
                        // label instead of a name.
                        d.people.firstOrNull { it.id == selectedId }?.let { "${it.name} 중심 · 검색 옵션" } ?: "검색 옵션"
                    } else "인맥·메일·일정 자동 검색 · 옵션",
                    fontSize = 12.sp,
                )
            }
            if (showOptions) {
                // The AI switch only appears when there is a server query, since useAi is passed
                // only to serverQuery and the local RecordQuery path ignores it.
                if (serverQuery != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("AI로 질문 해석·답변", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        Switch(useAi, { useAi = it }, enabled = !busy)
                    }
                }
                PersonPicker(d.people, selectedId.orEmpty(), "특정 인맥으로 범위 좁히기", onSelect)
                // Clearing the selection through onSelect makes later sends default to a null
                // personId, i.e. all records.
                if (selectedId != null) TextButton(onClick = { onSelect(null) }) { Text("전체 기록 검색") }
            }
        }
        HorizontalDivider(color = Line)

        if (exchanges.isEmpty()) {
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null, modifier = Modifier.size(34.dp), tint = AccentInk)
                Spacer(Modifier.height(18.dp))
                Text(
                    "궁금한 인연을,\n편하게 물어보세요.",
                    color = Ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 37.sp,
                )
                Text(
                    "인맥과 기록, 연동한 Gmail·Calendar에서 찾아요. 일정과 업무도 이어서 물어보세요.",
                    Modifier.padding(top = 12.dp, bottom = 18.dp),
                    color = Muted,
                )
                listOf(
                    "이번 주 일정과 준비할 업무는?",
                    "최근 업무 메일 요약해줘",
                    "제품 디자인에 관심 있는 인맥은?",
                ).forEach {
                    // Suggestions go straight through send with the current selection, without
                    // touching the draft.
                    SuggestionChip(onClick = { send(it) }, label = { Text(it) }, modifier = Modifier.padding(bottom = 3.dp))
                }
            }
        } else {
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = list,
                contentPadding = PaddingValues(18.dp, 16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // Items are keyed by exchange id, so a retry that replaces an entry keeps the same
                // item and its remembered sources toggle.
                itemsIndexed(exchanges, key = { _, e -> e.id }) { _, exchange ->
                    var sources by remember { mutableStateOf(false) }
                    // A null personId, or one that matches no person, shows the all-people label.
                    val personLabel = exchange.personId?.let { id -> d.people.firstOrNull { it.id == id } }?.name ?: "전체 인맥"
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.Bottom) {
                            Spacer(Modifier.weight(1f))
                            Bubble(exchange.question, true, Modifier.fillMaxWidth(0.78f))
                        }
                        Text(personLabel, color = Muted, fontSize = 10.sp)
                        if (exchange.pending) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 1.8.dp, color = AccentInk)
                                Text("필요한 기억과 일정을 조율하고 있어요", color = Muted, fontSize = 13.sp)
                            }
                        } else {
                            val answer = exchange.answer
                            if (answer != null) Bubble(
                                answer.text,
                                false,
                                Modifier.fillMaxWidth(0.92f),
                                if (exchange.retry) ({
                                    send(exchange.question, exchange.personId, exchange.id)
                                }) else null,
                            )
                            val matches = answer?.evidence.orEmpty()
                            if (matches.isNotEmpty()) {
                                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                                    TextButton(onClick = { sources = !sources }, contentPadding = PaddingValues(0.dp)) {
                                        Text("근거", color = Ink, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                                    }
                                    if (sources) {
                                        matches.forEachIndexed { sourceIndex, match ->
                                            val sourceUrl = match.sourceUrl.takeIf(String::isNotBlank)
                                            Surface(
                                                Modifier.fillMaxWidth().clickable {
                                                    // Evidence with a source link opens it through
                                                    // openSource. Other evidence opens its person by
                                                    // id.
                                                    if (sourceUrl != null) openSource(sourceUrl) else open(match.personId)
                                                },
                                                shape = RoundedCornerShape(14.dp),
                                                color = panel,
                                                border = BorderStroke(1.dp, Line),
                                            ) {
                                                Column(Modifier.padding(11.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                                        Surface(shape = CircleShape, color = AccentSoft) {
                                                            // Evidence is numbered from 1 in list order.
                                                            Text("${sourceIndex + 1}", Modifier.padding(horizontal = 7.dp, vertical = 2.dp), color = AccentInk, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                                                        }
                                                        Spacer(Modifier.weight(1f))
                                                        // An empty checkedAt shows no date.
                                                        Text(formatDateTime(match.checkedAt), color = Muted, fontSize = 10.sp)
                                                    }
                                                    Text("${match.label} · ${match.detail}", color = Ink, style = MaterialTheme.typography.labelMedium, lineHeight = 18.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Surface(color = Background) {
            Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 8.dp)) {
                OutlinedTextField(
                    draft, { draft = it.take(2000) },
                    Modifier.fillMaxWidth(),
                    label = { Text("질문") },
                    placeholder = { Text("인맥이나 일정에 대해 물어보세요") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send(draft) }),
                    maxLines = 4,
                    shape = RoundedCornerShape(22.dp),
                    trailingIcon = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A recognised voice result replaces the whole draft instead of
                            // appending to it; a null result leaves the draft unchanged.
                            VoiceInputButton("내 인맥에 질문하기") { voiceValue(it, "value")?.let { text -> draft = text.take(2000) } }
                            // The keyboard Send action has no enabled check of its own and relies
                            // on send returning early on a blank draft or while busy.
                            IconButton(onClick = { send(draft) }, enabled = draft.isNotBlank() && !busy) {
                                Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = "질문 보내기", tint = if (draft.isNotBlank() && !busy) AccentInk else Muted)
                            }
                        }
                    },
                )
                // The notice follows the same serverQuery and useAi condition as the subtitle,
                // describing which path the next question will take.
                Text(
                    if (serverQuery != null && useAi) "질문·최근 대화와 관련 기록을 OpenAI로 분석해요. Google은 연결을 승인한 항목만 읽으며, 답변의 원문과 조회 범위를 확인할 수 있어요." else "이름과 저장된 기록으로 찾아요. AI 검색을 켜면 소속·관계와 후속 질문도 해석해요.",
                    Modifier.padding(top = 6.dp),
                    color = Muted, fontSize = 10.sp, lineHeight = 15.sp,
                )
            }
        }
    }

    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = { exchanges.clear(); onSelect(null); confirmClear = false }) { Text("지우기") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("취소") } },
            title = { Text("화면의 대화를 지울까요?") },
            text = { Text("화면에서 대화·근거 목록이 사라져요. 저장된 메모나 이미 보낸 파일은 지워지지 않아요.") },
        )
    }
}

/**
 * One chat message: the user's own on the accent tint, answers on the panel tone. A retry action,
 * when given, sits under the text.
 */
@Composable
private fun Bubble(text: String, fromUser: Boolean, modifier: Modifier = Modifier, onRetry: (() -> Unit)? = null) {
    // Only answer bubbles get a border; the user's bubble relies on its tint alone.
    Surface(
        modifier,
        shape = RoundedCornerShape(18.dp),
        color = if (fromUser) AccentSoft else panel,
        border = if (fromUser) null else BorderStroke(1.dp, Line),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(text, color = Ink, style = MaterialTheme.typography.bodyMedium)
            if (onRetry != null) TextButton(onRetry, contentPadding = PaddingValues(0.dp)) { Text("다시 시도", color = AccentInk) }
        }
    }
}

/**
 * An ISO-8601 instant shown in Asia/Seoul time as "MM/dd HH:mm"; any other value shows its first
 * 10 characters, so a plain date stays as it is and a blank value shows nothing.
 */
private fun formatDateTime(value: String): String = runCatching {
    // Instant.parse accepts only a full instant with a zone offset such as a trailing Z, so a
    // local date-time without one also takes the first-10-characters fallback.
    Instant.parse(value).atZone(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.ofPattern("MM/dd HH:mm"))
}.getOrDefault(value.take(10))
