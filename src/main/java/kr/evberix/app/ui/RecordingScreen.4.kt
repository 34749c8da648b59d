package kr.evberix.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kr.evberix.app.data.VoiceCapture
import kr.evberix.app.data.VoiceCaptureStore
import kr.evberix.app.domain.AppData
import org.json.JSONObject

// Page content of the recording screen: the recording, processing, pending and review
// states, followed by the history and manual-entry buttons.
@Composable
private fun ColumnScope.recordingScreenPage(
    capture: VoiceCapture,
    store: VoiceCaptureStore,
    scope: CoroutineScope,
    upload: (VoiceCapture, String, String, String) -> Unit,
    activeId: MutableState<String?>,
    person: MutableState<String>,
    data: AppData,
    text: MutableState<String>,
    task: MutableState<String>,
    due: MutableState<String>,
    reviewed: MutableState<Boolean>,
    request: (VoiceCapture, String, String, String) -> Unit,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    manual: () -> Unit,
    recording: MutableState<Boolean>,
    elapsed: MutableLongState,
    pending: MutableState<VoiceCapture?>,
    processing: MutableState<String>,
    error: MutableState<String>,
    item: MutableState<JSONObject?>,
    memoryDraft: MutableState<MemoryDraftState>,
    warnings: MutableState<String>,
    historyRevision: MutableIntState,
    discard: MutableState<Boolean>,
    busy: Boolean,
    projectSearch: (String, String) -> Unit,
    confirm: (String, String, String) -> Unit,
    saved: (String) -> Unit,
    showTranscript: MutableState<Boolean>,
    history: MutableState<Boolean>,
) {
    PageTitle(
        "말하면,\n이야기가 기록돼요.",
        "녹음 종료 → 전체 STT 보관 → AI 초안 → 확인 후 연결"
    )
    // The branches are checked in a fixed order: recording, then processing, then pending, then no
    // item. Only the first match is shown. A pending capture therefore stays hidden while a
    // recording or processing run is active. When an item exists and none of the first three
    // apply, this chain shows nothing and the draft section below takes over.
    if (recording.value) {
                                // elapsed is in milliseconds. Minutes are whole minutes and are
                                // not wrapped at 60; seconds are the remainder. For example,
                                // 754_000 ms shows as 12:34.
                                Section(
                                    String.format(
                                        "녹음 중 · %02d:%02d",
                                        elapsed.longValue / 60_000,
                                        elapsed.longValue / 1_000 % 60
                                    )
                                )
                                Text(
                                    "주변의 대화를 녹음하고 있어요. 종료하면 전체 전사와 AI 정리를 시작합니다.",
                                    color = muted
                                )
                                PrimaryButton(
                                    "녹음 종료하고 정리",
                                    Icons.Outlined.Stop,
                                    onClick = {
                                        recordingScreenStop(
                                            capture,
                                            store,
                                            recording,
                                            elapsed,
                                            pending,
                                            scope,
                                            upload,
                                            processing,
                                            error,
                                            activeId,
                                            item,
                                            request,
                                            data,
                                            person,
                                            text,
                                            task,
                                            due,
                                            memoryDraft,
                                            warnings,
                                            reviewed,
                                            historyRevision
                                        )
                                    }
                                )
                                Text(
                                    "앱을 벗어나면 녹음을 종료합니다. 한 번에 최대 30분까지 녹음할 수 있어요.",
                                    color = muted,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            } else if (processing.value.isNotBlank()) {
                                // processing is both the progress message and the busy flag. Any
                                // non-blank text shows the bar, and blank means idle. The history
                                // and manual buttons, the retry-review button and the confirm
                                // button all test the same isBlank().
                                Spacer(modifier = Modifier.height(20.dp))
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth()
                                )
                                Text(
                                    processing.value,
                                    modifier = Modifier.padding(vertical = 12.dp),
                                    color = accentInk
                                )
                            } else if (pending.value != null) {
                                Section("처리를 기다리는 녹음")
                                Text(
                                    "전체 전사문이 서버에 저장될 때까지 녹음을 기기에 유지해요.",
                                    color = muted
                                )
                                PrimaryButton("전체 전사 다시 시도", onClick = {
                                    recordingScreenProcessPending(
                                        scope,
                                        pending,
                                        upload,
                                        store,
                                        processing,
                                        error,
                                        activeId,
                                        item,
                                        request,
                                        data,
                                        person,
                                        text,
                                        task,
                                        due,
                                        memoryDraft,
                                        warnings,
                                        reviewed,
                                        historyRevision
                                    )
                                })
                                // This only raises the discard flag. Nothing is deleted or cleared
                                // in this handler.
                                TextButton(onClick = {
                                    discard.value = true
                                }, content = {
                                    Text(
                                        "녹음 폐기",
                                        color = MaterialTheme.colorScheme.error
                                    )
                                })
                            } else if (item.value == null) {
                                // The start button appears only when there is no item at all. An
                                // unsaved draft hides it, so that draft must be confirmed before
                                // the page offers another recording. Once a record is saved, "새 음성
                                // 기록" below starts the next one.
                                PrimaryButton(
                                    "녹음 시작",
                                    Icons.Outlined.Mic,
                                    onClick = {
                                        recordingScreenBegin(
                                            context,
                                            permission,
                                            capture,
                                            memoryDraft,
                                            error,
                                            activeId,
                                            item,
                                            text,
                                            task,
                                            due,
                                            warnings,
                                            reviewed,
                                            store,
                                            recording,
                                            elapsed,
                                            pending,
                                            scope,
                                            upload,
                                            processing,
                                            request,
                                            data,
                                            person,
                                            historyRevision
                                        )
                                    })
                            }
                                // Errors are shown under whichever state is active, including
                                // during recording and processing.
                                if (error.value.isNotBlank()) Text(
                                    error.value,
                                    modifier = Modifier.padding(vertical = 12.dp),
                                    color = MaterialTheme.colorScheme.error
                                )
                                // item.value is read once into a local. The smart cast then holds,
                                // and every callback below works on the same draft object that was
                                // composed.
                                val drafting = item.value
                                if (drafting != null) {
                                    // optString returns an empty string for a missing status. A
                                    // draft without the key is treated as editable, not saved.
                                    Section(
                                        if (drafting.optString("status") == "saved") "인맥에 연결한 음성 기록"
                                        else "AI가 채운 초안 · 수정 가능"
                                    )
                                    TextButton(
                                        onClick = {
                                            showTranscript.value = !showTranscript.value
                                        },
                                        content = {
                                            Text(
                                                if (showTranscript.value) "전체 STT 원문 숨기기" else "전체 STT 원문 보기"
                                            )
                                        })
                                    // The transcript is read with optString here, so a missing key
                                    // displays as empty text. SelectionContainer lets the user
                                    // select and copy the raw text.
                                    if (showTranscript.value) Panel {
                                        SelectionContainer {
                                            Text(
                                                drafting.optString("transcript")
                                            )
                                        }
                                        Text(
                                            "STT 원문은 AI 요약과 구분해 보관합니다. 음성 인식 오류가 있을 수 있어요.",
                                            color = muted,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                    if (drafting.optString(
                                            "status"
                                        ) == "saved"
                                    ) {
                                        // When "text" is absent, the saved view falls back to
                                        // "preview". The new-recording button that follows is
                                        // enabled only with no processing, not busy and no pending
                                        // capture. This keeps a capture still waiting on the
                                        // device from being overridden.
                                        Text(
                                            drafting.optString(
                                                "text",
                                                drafting.optString("preview")
                                            )
                                        ); Text(
                                        "연결된 인맥의 이야기에서도 전체 전사문을 다시 볼 수 있어요.",
                                        color = muted
                                    );PrimaryButton(
                                            "새 음성 기록",
                                            Icons.Outlined.Mic,
                                            enabled = processing.value.isBlank() && !busy && pending.value == null,
                                            onClick = {
                                                recordingScreenBegin(
                                                    context,
                                                    permission,
                                                    capture,
                                                    memoryDraft,
                                                    error,
                                                    activeId,
                                                    item,
                                                    text,
                                                    task,
                                                    due,
                                                    warnings,
                                                    reviewed,
                                                    store,
                                                    recording,
                                                    elapsed,
                                                    pending,
                                                    scope,
                                                    upload,
                                                    processing,
                                                    request,
                                                    data,
                                                    person,
                                                    historyRevision
                                                )})
                                    } else {
                                        // A blank person means no counterpart was settled. The
                                        // note prompts a choice, and the confirm button stays
                                        // disabled until the id matches someone in data.people.
                                        if (warnings.value.isNotBlank()) Text(
                                            warnings.value, color = accentInk
                                        ); if (person.value.isBlank()) Text(
                                            "대화 상대를 확정하지 못했어요. 인맥을 선택해 주세요.",
                                            color = muted
                                        )
                                        PersonPicker(
                                            data.people,
                                            person.value,
                                            "대화한 인맥",
                                            {
                                                // The state is assigned before persisting because
                                                // recordingScreenPersistEdits reads the current
                                                // values from these MutableStates. Reversing the two
                                                // lines would store the previous value. The text,
                                                // task and due handlers follow the same order.
                                                person.value = it
                                                recordingScreenPersistEdits(
                                                    item,
                                                    store,
                                                    person,
                                                    text,
                                                    task,
                                                    due,
                                                    memoryDraft,
                                                    reviewed
                                                )
                                            })
                                        // The editor below reads the transcript with getString,
                                        // unlike the display above. getString throws if the draft
                                        // has no "transcript" key, so drafts that reach this
                                        // branch must carry one. The confirm check at the bottom
                                        // relies on the same key.
                                        FormField(
                                            text.value,
                                            {
                                                text.value = it
                                                recordingScreenPersistEdits(
                                                    item,
                                                    store,
                                                    person,
                                                    text,
                                                    task,
                                                    due,
                                                    memoryDraft,
                                                    reviewed
                                                )
                                            },
                                            "대화 내용 초안",
                                            false
                                        ); MemoryDraftEditor(
                                        memoryDraft.value,
                                        drafting.getString("transcript"),
                                        {
                                            // No field is assigned in this callback. It persists
                                            // whatever memoryDraft holds when it runs, together
                                            // with the current person, text, task and due.
                                            recordingScreenPersistEdits(
                                                item,
                                                store,
                                                person,
                                                text,
                                                task,
                                                due,
                                                memoryDraft,
                                                reviewed
                                            )
                                        },
                                        projectSearch
                                    ); if (!memoryDraft.value.hasCommitment) {
                                            // When the memory draft has a selected commitment, the
                                            // manual task and due fields are hidden and the
                                            // commitment supplies the follow-up. Their existing
                                            // values stay in state either way. Due is a free-text
                                            // field; the label gives the expected YYYY-MM-DD form,
                                            // and nothing here parses or checks it. The
                                            // retry-review button after this block appears only
                                            // while processing is blank, so it cannot be pressed
                                            // during a running request.
                                            Section("다음에 이어갈 일"); FormField(
                                            task.value,
                                            {
                                                task.value = it
                                                recordingScreenPersistEdits(
                                                    item,
                                                    store,
                                                    person,
                                                    text,
                                                    task,
                                                    due,
                                                    memoryDraft,
                                                    reviewed
                                                )
                                            },
                                            "후속 할 일 · 선택"
                                        ); FormField(
                                            due.value,
                                            {
                                                due.value = it
                                                recordingScreenPersistEdits(
                                                    item,
                                                    store,
                                                    person,
                                                    text,
                                                    task,
                                                    due,
                                                    memoryDraft,
                                                    reviewed
                                                )
                                            },
                                            "기한 · YYYY-MM-DD"
                                        )
                                        } else Text(
                                            "선택한 약속 후보로 후속 할 일을 연결합니다. 같은 약속을 중복으로 만들지 않아요.",
                                            color = muted,
                                            style = MaterialTheme.typography.bodySmall
                                        );if (processing.value.isBlank()) TextButton(onClick = {
                                            recordingScreenRetryReview(
                                                drafting,
                                                scope,
                                                request,
                                                activeId,
                                                item,
                                                processing,
                                                error,
                                                store,
                                                data,
                                                person,
                                                text,
                                                task,
                                                due,
                                                memoryDraft,
                                                warnings,
                                                reviewed,
                                                historyRevision
                                            )
                                        }, content = {
                                            Text(
                                                "AI 저장이 실패했어요. 현재 수정 내용으로 다시 시도"
                                            )
                                        }); Row {
                                            // Checking the box only updates reviewed. It is
                                            // disabled while processing or busy, so the tick
                                            // cannot change while a request is running.
                                            Checkbox(
                                                checked = reviewed.value, onCheckedChange = {
                                                    reviewed.value = it
                                                }, enabled = processing.value.isBlank() && !busy
                                            )
                                            Text(
                                                "연결 인맥·내용·선택한 관계 기억을 확인했어요.",
                                                modifier = Modifier.padding(top = 12.dp)
                                            )
                                        }
                                        // Every listed condition must hold at once: reviewed is
                                        // ticked, the person id exists in data.people, the text is
                                        // non-blank, the memory draft is valid for this draft's
                                        // transcript, and no work is in flight. A person id that
                                        // was removed from data.people disables the button even if
                                        // it was chosen earlier. this is the page's ColumnScope
                                        // receiver, because the onClick lambda has none of its
                                        // own.
                                        PrimaryButton(
                                            "확인하고 인맥에 연결",
                                            enabled = reviewed.value && data.people.any { it.id == person.value } &&
                                                text.value.isNotBlank() && memoryDraft.value.valid(
                                                drafting.getString("transcript")
                                            ) && !busy && processing.value.isBlank(),
                                            onClick = {
                                                recordingScreenConfirm(
                                                    this,
                                                    confirm,
                                                    drafting,
                                                    memoryDraft,
                                                    task,
                                                    due,
                                                    error,
                                                    person,
                                                    text,
                                                    store,
                                                    saved
                                                )
                                            }
                                        )
                                        Text(
                                            "전체 전사문은 이미 히스토리에 보관되어 있어요. 이 버튼은 검토한 메모와 후속 할 일을 인맥에 연결합니다.",
                                            color = muted,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    } }
                            Spacer(modifier = Modifier.height(18.dp))
                            // History and manual entry are blocked while recording or processing,
                            // so the page cannot switch away in the middle of a capture or
                            // request. A pending capture or an unsaved draft does not block them.
                            TextButton(
                                onClick = { history.value = true },
                                enabled = !recording.value && processing.value.isBlank(),
                                content = { Text("음성 기록") })
                            TextButton(
                                onClick = manual,
                                enabled = !recording.value && processing.value.isBlank(),
                                content = { Text("대화를 직접 기록하기") })
}
