/*
 * Records a spoken conversation, has it transcribed and drafted by the server, and lets the user
 * review the draft and link it to a person from AppData. RecordingScreen keeps all screen state in
 * Compose MutableStates and hands them explicitly to plain functions that change them from
 * callbacks and coroutines. Control runs from begin through start, stop and processPending to
 * prepare, and then into apply, which loads a server recording into the fields. VoiceCaptureStore
 * holds the recording that has not been uploaded yet, along with per-recording edits, so a failed
 * upload stays pending for a retry or discard, and edits take priority over server fields on
 * reload. RecordingHistoryDialog pages through earlier recordings and passes a chosen one back
 * into the same apply path.
 */
package kr.evberix.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.evberix.app.data.VoiceCapture
import kr.evberix.app.data.VoiceCaptureStore
import kr.evberix.app.domain.AppData
import org.json.JSONObject

/**
 * Entry composable that owns every piece of screen state. upload takes a recording id, its file
 * and a duration in milliseconds, and must return the completed recording JSON. request takes a
 * method, a path and an optional body. confirm takes an id, a payload and a success callback.
 * initialRecording opens an existing recording instead of a new one. autoStart begins recording at
 * once when nothing is pending.
 */
@Composable
fun RecordingScreen(
    data: AppData,
    accountScope: String,
    busy: Boolean,
    initialPerson: String?,
    initialRecording: String?,
    autoStart: Boolean,
    upload: suspend (String, File, Long) -> JSONObject,
    request: suspend (String, String, JSONObject?) -> JSONObject,
    confirm: (String, JSONObject, () -> Unit) -> Unit,
    saved: (String) -> Unit,
    manual: () -> Unit,
    projectSearch: suspend (String) -> List<JSONObject> = { listOf() },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current
    // Both the store and the recorder are rebuilt when accountScope changes, so recordings and
    // edits are kept separately per account scope.
    val store = remember(accountScope) { VoiceCaptureStore(context, accountScope) }
    // The recorder is given the store, and stop() later reads the finished recording back through
    // store.pending(), so the two objects must share the same store.
    val capture = remember(accountScope) { VoiceCapture(context, store) }
    // Plain remember state does not survive activity recreation. Only the rememberSaveable values
    // below (activeId, attemptedStart, person, text, task, due) are restored, and the effect at
    // 124 reloads the rest from the server.
    val recording = remember { mutableStateOf(false) }
    val elapsed = remember { mutableLongStateOf(0L) }
    val processing = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Read once on first composition. A recording left over from an earlier session therefore
    // opens the screen in the retry or discard state instead of the start button.
    val pending = remember { mutableStateOf(store.pending()) }
    val item = remember { mutableStateOf<JSONObject?>(null) }
    // A non-blank id means a server recording is being viewed. The launch effect uses it to fetch
    // the recording again after recreation.
    val activeId = rememberSaveable { mutableStateOf(initialRecording.orEmpty()) }
    // Saveable guard that allows only one automatic start per screen instance, including after a
    // configuration change, so autoStart does not start a second recording on rotation.
    val attemptedStart = rememberSaveable { mutableStateOf(false) }
    val person = rememberSaveable { mutableStateOf(initialPerson.orEmpty()) }
    val text = rememberSaveable { mutableStateOf("") }
    val task = rememberSaveable { mutableStateOf("") }
    val due = rememberSaveable { mutableStateOf("") }
    // The edited relationship-memory draft. It is not saveable, so after recreation it comes back
    // only when apply reloads the recording together with its stored edits.
    val memoryDraft = remember { mutableStateOf(MemoryDraftState()) }
    val warnings = remember { mutableStateOf("") }
    val showTranscript = remember { mutableStateOf(false) }
    val reviewed = remember { mutableStateOf(false) }
    val history = remember { mutableStateOf(false) }
    val discard = remember { mutableStateOf(false) }
    // Incremented after every prepare attempt. RecordingHistoryDialog keys its load effect on this
    // value, so an open history list reloads its first page when a draft changes.
    val historyRevision = remember { mutableIntStateOf(0) }

    // Permission result callback. On a grant it calls start directly, because begin has already
    // found the permission missing. On a refusal only the error message is set and recording stays
    // off.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            start(capture, memoryDraft, error, activeId, item, text, task, due, warnings, reviewed, store, recording, elapsed, pending, scope, upload, processing, request, data, person, historyRevision)
        } else {
            error.value = "녹음하려면 마이크 권한이 필요해요. 권한을 허용한 뒤 다시 눌러 주세요."
        }
    }
    // Holds the latest stop closure, so the lifecycle observer never calls a stale one.
    val stopLatest = rememberUpdatedState {
        // Captures the current state objects each recomposition, so both the lifecycle observer
        // and the back handler run the same, up-to-date stop call.
        stop(capture, store, recording, elapsed, pending, scope, upload, processing, error, activeId, item, request, data, person, text, task, due, memoryDraft, warnings, reviewed, historyRevision)
    }
    // Stops an active recording when the app goes to the background or the screen leaves
    // composition.
    DisposableEffect(lifecycle, capture) { stopWhenBackgrounded(lifecycle, stopLatest, capture) }
    // Polls the recorder's elapsed time every 500 ms while recording. When recording turns false,
    // the key change cancels this loop. stop() then writes the final value from recorder.stop().
    LaunchedEffect(recording.value) { while (recording.value) { elapsed.longValue = capture.elapsed; delay(500) } }
    // Runs once per entry into composition and picks exactly one action. It reloads an existing
    // recording when activeId is set. Otherwise it auto-starts, only when requested, when nothing
    // is pending and when no start was attempted yet.
    LaunchedEffect(Unit) {
        if (activeId.value.isNotBlank()) {
            processing.value = "음성 기록을 불러오고 있어요…"
            try {
                // Fetches the single recording by id with no body. The response must contain an
                // "id", because apply reads it with getString.
                val loaded = request("GET", "/${activeId.value}", null)
                processing.value = ""
                apply(store, data, activeId, item, person, text, task, due, memoryDraft, warnings, reviewed, loaded)
            } catch (cause: CancellationException) {
                throw cause
            } catch (exception: Exception) { error.value = exception.message ?: ""; processing.value = "" }
        } else if (autoStart && pending.value == null && !attemptedStart.value) {
            // Set before begin so that a permission dialog, or a recomposition while waiting for
            // it, cannot trigger a second automatic start.
            attemptedStart.value = true
            begin(context, permission, capture, memoryDraft, error, activeId, item, text, task, due, warnings, reviewed, store, recording, elapsed, pending, scope, upload, processing, request, data, person, historyRevision)
        }
    }
    // Enabled only while recording, so Back ends the recording and starts processing instead of
    // leaving the screen. Otherwise Back behaves as usual.
    BackHandler(recording.value) { stopLatest.value() }
    Page {
        RecordingScreenPage(
            capture, store, scope, upload, activeId, person, data, text, task, due, reviewed, request, context, permission, manual,
            recording, elapsed, pending, processing, error, item, memoryDraft, warnings, historyRevision, discard, busy,
            projectSearch, confirm, saved, showTranscript, history,
        )
    }
    // The dialog's open callback hides the dialog, clears any old error and loads the chosen
    // recording through apply, the same path used after a server prepare.
    if (history.value) {
        RecordingHistoryDialog(request, historyRevision.intValue, {
            history.value = false
        }, { loaded ->
            history.value = false
            error.value = ""
            apply(store, data, activeId, item, person, text, task, due, memoryDraft, warnings, reviewed, loaded)
        })
    }
    // Discarding deletes the pending recording from the store by its "id" and clears pending,
    // which returns the page to the start button. Cancel only hides the dialog.
    if (discard.value) AlertDialog(onDismissRequest = { discard.value = false }, confirmButton = {
        TextButton({ pending.value?.getString("id")?.let(store::clear); pending.value = null; discard.value = false; error.value = "" }) { Text("확인") }
    }, dismissButton = { TextButton({ discard.value = false }) { Text("취소") } },
        title = { Text("녹음 삭제") }, text = { Text("올리지 못한 녹음을 삭제할까요?") })
}

// Stores the current field values as edits of the selected recording and clears the review flag.
private fun persistEdits(item: MutableState<JSONObject?>, store: VoiceCaptureStore, person: MutableState<String>, text: MutableState<String>, task: MutableState<String>, due: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, reviewed: MutableState<Boolean>) {
    // All five fields are written on every edit, whichever one changed, so the stored edits always
    // form a complete snapshot. With no selected recording nothing is stored.
    item.value?.let { voice ->
        store.edit(voice.getString("id"), JSONObject().put("personId", person.value).put("text", text.value).put("task", task.value).put("due", due.value).put("memoryDraft", memoryDraft.value.json()))
    }
    // Any edit unchecks the review box, so the confirm button at 730 stays disabled until the user
    // confirms the changed content again.
    reviewed.value = false
}

// Loads a recording into the screen state, preferring saved edits over the prepared fields.
private fun apply(store: VoiceCaptureStore, data: AppData, activeId: MutableState<String>, item: MutableState<JSONObject?>, person: MutableState<String>, text: MutableState<String>, task: MutableState<String>, due: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, warnings: MutableState<String>, reviewed: MutableState<Boolean>, value: JSONObject) {
    // The id and item are set first, so the rest of the screen refers to this recording even if a
    // later field lookup fails.
    activeId.value = value.getString("id")
    item.value = value
    val preparationFields = value.optJSONObject("preparation")?.optJSONObject("fields")
    val edits = store.edits(value.getString("id"))
    // Once an edits object exists for this id, its values win outright. org.json's optString
    // returns an empty string for a missing key, never null, so the preparation fields are used
    // only when no edits were stored.
    person.value = edits?.optString("personId") ?: preparationFields?.voiceValue("personId") ?: ""
    // A person id that is not among data.people is dropped, which also shows the prompt to pick a
    // person and keeps the confirm button disabled.
    if (data.people.none { it.id == person.value }) person.value = ""
    // Without edits, the text falls back from the preparation's "text" field to the preparation's
    // "refinedText", and finally to an empty string.
    text.value = edits?.optString("text") ?: preparationFields?.voiceValue("text") ?: value.optJSONObject("preparation")?.optString("refinedText").orEmpty()
    task.value = edits?.optString("task") ?: preparationFields?.voiceValue("task").orEmpty()
    due.value = edits?.optString("due") ?: preparationFields?.voiceValue("due").orEmpty()
    // The memory draft comes from the edits, then from the preparation, and otherwise starts from
    // an empty JSONObject.
    memoryDraft.value = MemoryDraftState(edits?.optJSONObject("memoryDraft") ?: value.optJSONObject("preparation")?.optJSONObject("memoryDraft") ?: JSONObject())
    // Joins the preparation's warnings array with newlines. For example, ["a","b"] becomes "a\nb".
    // A missing array gives an empty string, which hides the warning text.
    warnings.value = value.optJSONObject("preparation")?.optJSONArray("warnings")?.let { array -> (0 until array.length()).joinToString("\n", transform = array::getString) }.orEmpty()
    reviewed.value = false
}

/**
 * Uploads the recording currently held in pending and, on success, starts AI preparation. It does
 * nothing when pending is null. Callers are stop() and the retry button. request is declared with
 * a non-null body, and the screen's nullable-body function is still accepted because function
 * parameters are contravariant.
 */
private fun processPending(
    scope: CoroutineScope,
    pending: MutableState<JSONObject?>,
    upload: suspend (String, File, Long) -> JSONObject,
    store: VoiceCaptureStore,
    processing: MutableState<String>,
    error: MutableState<String>,
    activeId: MutableState<String>,
    item: MutableState<JSONObject?>,
    request: suspend (String, String, JSONObject) -> JSONObject,
    data: AppData,
    person: MutableState<String>,
    text: MutableState<String>,
    task: MutableState<String>,
    due: MutableState<String>,
    memoryDraft: MutableState<MemoryDraftState>,
    warnings: MutableState<String>,
    reviewed: MutableState<Boolean>,
    historyRevision: MutableIntState,
) {
    val saved = pending.value ?: return
    scope.launch {
        processing.value = "녹음 전체를 텍스트로 변환하고 히스토리에 저장하고 있어요…"
        error.value = ""
        try {
            // Sends the stored file together with durationMs. optLong yields 0 when the pending
            // record has no duration.
            val completed = upload(
                saved.getString("id"),
                store.file(saved.getString("id")),
                saved.optLong("durationMs"),
            )
            // A blank transcript counts as a failure. kotlin.error throws an IllegalStateException
            // before the store is cleared, so the catch below shows the message and the recording
            // stays on the device for a retry.
            if (completed.optString("transcript").isBlank()) kotlin.error("전체 전사문을 확인하지 못했어요. 녹음은 유지됩니다.")
            // The server's id replaces the local one. Only after the upload succeeded is the local
            // recording removed from the store and pending cleared.
            activeId.value = completed.getString("id")
            store.clear(saved.getString("id"))
            pending.value = null
            item.value = completed
            processing.value = ""
            // prepare launches its own coroutine. processing was cleared just above, and prepare
            // immediately sets its own progress message.
            prepare(scope, request, activeId, item, processing, error, store, data, person, text, task, due, memoryDraft, warnings, reviewed, historyRevision, completed)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown, so leaving the screen is not reported to the user as a
            // transcription error.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "전사하지 못했어요. 녹음은 기기에 유지됩니다."
            processing.value = ""
        }
    }
}

/**
 * Ends the recording and hands it to processPending. It is reached from the stop button, Back, the
 * ON_STOP observer and the callback given to recorder.start, so it may be called more than once.
 */
private fun stop(
    recorder: VoiceCapture,
    store: VoiceCaptureStore,
    recording: MutableState<Boolean>,
    elapsed: MutableLongState,
    pending: MutableState<JSONObject?>,
    scope: CoroutineScope,
    upload: suspend (String, File, Long) -> JSONObject,
    processing: MutableState<String>,
    error: MutableState<String>,
    activeId: MutableState<String>,
    item: MutableState<JSONObject?>,
    request: suspend (String, String, JSONObject) -> JSONObject,
    data: AppData,
    person: MutableState<String>,
    text: MutableState<String>,
    task: MutableState<String>,
    due: MutableState<String>,
    memoryDraft: MutableState<MemoryDraftState>,
    warnings: MutableState<String>,
    reviewed: MutableState<Boolean>,
    historyRevision: MutableIntState,
) {
    // The guard makes later calls return at once, because the flag is cleared before anything
    // else. A second trigger therefore cannot stop the recorder or upload twice.
    if (!recording.value) return
    recording.value = false
    try {
        // Takes the final duration from the recorder, then reads the saved recording back from the
        // store. If either call throws, only the error message is set and nothing is uploaded.
        elapsed.longValue = recorder.stop()
        pending.value = store.pending()
        processPending(scope, pending, upload, store, processing, error, activeId, item, request, data, person, text, task, due, memoryDraft, warnings, reviewed, historyRevision)
    } catch (e: Exception) {
        error.value = e.message ?: ""
    }
}

/**
 * Clears the previous draft and starts the recorder. person is deliberately left alone, so a
 * person passed in as initialPerson or chosen earlier carries over to the new recording.
 */
private fun start(
    recorder: VoiceCapture,
    memoryDraft: MutableState<MemoryDraftState>,
    error: MutableState<String>,
    activeId: MutableState<String>,
    item: MutableState<JSONObject?>,
    text: MutableState<String>,
    task: MutableState<String>,
    due: MutableState<String>,
    warnings: MutableState<String>,
    reviewed: MutableState<Boolean>,
    store: VoiceCaptureStore,
    recording: MutableState<Boolean>,
    elapsed: MutableLongState,
    pending: MutableState<JSONObject?>,
    scope: CoroutineScope,
    upload: suspend (String, File, Long) -> JSONObject,
    processing: MutableState<String>,
    request: suspend (String, String, JSONObject) -> JSONObject,
    data: AppData,
    person: MutableState<String>,
    historyRevision: MutableIntState,
) {
    memoryDraft.value = MemoryDraftState()
    error.value = ""
    activeId.value = ""
    item.value = null
    text.value = ""
    task.value = ""
    due.value = ""
    warnings.value = ""
    // The draft state is reset before the recorder starts, so a failed start also leaves an empty
    // page with only the error message showing.
    reviewed.value = false
    try {
        // The callback runs the same stop path as the button, with the current state objects.
        recorder.start {
            stop(recorder, store, recording, elapsed, pending, scope, upload, processing, error, activeId, item, request, data, person, text, task, due, memoryDraft, warnings, reviewed, historyRevision)
        }
        // Set only after recorder.start returned without throwing. On failure recording stays
        // false and the start button remains visible.
        recording.value = true
        elapsed.longValue = 0L
    } catch (e: Exception) {
        error.value = e.message ?: "마이크를 사용할 수 없어요."
    }
}

/**
 * Starts recording at once when RECORD_AUDIO is already granted. Otherwise it launches the system
 * permission request, and the callback at 109 continues with start.
 */
private fun begin(
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    recorder: VoiceCapture,
    memoryDraft: MutableState<MemoryDraftState>,
    error: MutableState<String>,
    activeId: MutableState<String>,
    item: MutableState<JSONObject?>,
    text: MutableState<String>,
    task: MutableState<String>,
    due: MutableState<String>,
    warnings: MutableState<String>,
    reviewed: MutableState<Boolean>,
    store: VoiceCaptureStore,
    recording: MutableState<Boolean>,
    elapsed: MutableLongState,
    pending: MutableState<JSONObject?>,
    scope: CoroutineScope,
    upload: suspend (String, File, Long) -> JSONObject,
    processing: MutableState<String>,
    request: suspend (String, String, JSONObject) -> JSONObject,
    data: AppData,
    person: MutableState<String>,
    historyRevision: MutableIntState,
) {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        start(recorder, memoryDraft, error, activeId, item, text, task, due, warnings, reviewed, store, recording, elapsed, pending, scope, upload, processing, request, data, person, historyRevision)
    } else {
        permission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

// Stops the recording when the owner goes to the background; detaches again on dispose.
private fun DisposableEffectScope.stopWhenBackgrounded(
    owner: LifecycleOwner,
    stopLatest: State<() -> Unit>,
    recorder: VoiceCapture,
): DisposableEffectResult {
    // Only ON_STOP is handled, which is when the activity is no longer visible. Pausing alone, for
    // example under a dialog, keeps the recording running.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            stopLatest.value()
        }
    }
    owner.lifecycle.addObserver(observer)
    // The observer is removed before the recorder is released. Release happens when the screen
    // leaves composition or the lifecycle or recorder key changes. This disposal does not call
    // stop itself.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        recorder.release()
    }
}

// Page content of the recording screen: the recording, processing, pending and review
// states, followed by the history and manual-entry buttons.
@Composable
private fun ColumnScope.RecordingScreenPage(
    capture: VoiceCapture,
    store: VoiceCaptureStore,
    scope: CoroutineScope,
    upload: suspend (String, File, Long) -> JSONObject,
    activeId: MutableState<String>,
    person: MutableState<String>,
    data: AppData,
    text: MutableState<String>,
    task: MutableState<String>,
    due: MutableState<String>,
    reviewed: MutableState<Boolean>,
    request: suspend (String, String, JSONObject?) -> JSONObject,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    manual: () -> Unit,
    recording: MutableState<Boolean>,
    elapsed: MutableLongState,
    pending: MutableState<JSONObject?>,
    processing: MutableState<String>,
    error: MutableState<String>,
    item: MutableState<JSONObject?>,
    memoryDraft: MutableState<MemoryDraftState>,
    warnings: MutableState<String>,
    historyRevision: MutableIntState,
    discard: MutableState<Boolean>,
    busy: Boolean,
    projectSearch: suspend (String) -> List<JSONObject>,
    confirm: (String, JSONObject, () -> Unit) -> Unit,
    saved: (String) -> Unit,
    showTranscript: MutableState<Boolean>,
    history: MutableState<Boolean>,
) {
    // The first four branches below are mutually exclusive and checked in priority order:
    // recording, then processing, then pending upload, then no loaded item. The error text and the
    // draft section that follow are not part of that chain.
    PageTitle(
        "말하면,\n이야기가 기록돼요.",
        "녹음 종료 → 전체 STT 보관 → AI 초안 → 확인 후 연결"
    )
    if (recording.value) {
                                // Formats the elapsed milliseconds as minutes and seconds. For
                                // example, 125_000 ms gives 125_000 / 60_000 = 2 and 125_000 /
                                // 1_000 % 60 = 5, shown as "02:05".
                                Section(
                                    String.format(
                                        "녹음 중 · %02d:%02d",
                                        elapsed.longValue / 60_000,
                                        elapsed.longValue / 1_000 % 60
                                    )
                                )
                                Text(
                                    "주변의 대화를 녹음하고 있어요. 종료하면 전체 전사와 AI 정리를 시작합니다.",
                                    color = Muted
                                )
                                PrimaryButton(
                                    "녹음 종료하고 정리",
                                    Icons.Outlined.Stop,
                                    onClick = {
                                        stop(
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
                                    color = Muted,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            } else if (processing.value.isNotBlank()) {
                                // Shown while any coroutine has set a progress message. The draft
                                // section below can still appear at the same time, because prepare
                                // sets item before it sets processing.
                                Spacer(modifier = Modifier.height(20.dp))
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth()
                                )
                                Text(
                                    processing.value,
                                    modifier = Modifier.padding(vertical = 12.dp),
                                    color = AccentInk
                                )
                            } else if (pending.value != null) {
                                // Reached only when a recording is stored but not uploaded, for
                                // example after a failed upload or one left from an earlier
                                // session. The retry runs the same processPending path as stop().
                                Section("처리를 기다리는 녹음")
                                Text(
                                    "전체 전사문이 서버에 저장될 때까지 녹음을 기기에 유지해요.",
                                    color = Muted
                                )
                                PrimaryButton("전체 전사 다시 시도", onClick = {
                                    processPending(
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
                                // Opens the confirmation dialog drawn by RecordingScreen rather
                                // than deleting right away.
                                TextButton(onClick = {
                                    discard.value = true
                                }, content = {
                                    Text(
                                        "녹음 폐기",
                                        color = MaterialTheme.colorScheme.error
                                    )
                                })
                            } else if (item.value == null) {
                                // The start button appears only when there is no recording,
                                // processing, pending upload or loaded item. Once an item is
                                // loaded, the only way to start again is the "new recording"
                                // button in the saved branch.
                                PrimaryButton(
                                    "녹음 시작",
                                    Icons.Outlined.Mic,
                                    onClick = {
                                        begin(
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
                                // A single error line shared by every step, such as permission,
                                // start, upload, prepare and confirm. Each new step clears it when
                                // it begins.
                                if (error.value.isNotBlank()) Text(
                                    error.value,
                                    modifier = Modifier.padding(vertical = 12.dp),
                                    color = MaterialTheme.colorScheme.error
                                )
                                // Copied into a local val so the smart cast to non-null holds
                                // throughout the draft section.
                                val drafting = item.value
                                if (drafting != null) {
                                    // Status "saved" means the recording is already linked to a
                                    // person. It gets a read-only view. Any other status gets the
                                    // editable draft form.
                                    Section(
                                        if (drafting.optString("status") == "saved") "인맥에 연결한 음성 기록"
                                        else "AI가 채운 초안 · 수정 가능"
                                    )
                                    TextButton(
                                        onClick = {
                                            showTranscript.value = !showTranscript.value
                                        },
                                        content = {
                                            TranscriptToggleText(drafting, showTranscript)
                                        })
                                    if (showTranscript.value) Panel {
                                        SelectionContainer {
                                            Text(
                                                drafting.optString("transcript")
                                            )
                                        }
                                        Text(
                                            "STT 원문은 AI 요약과 구분해 보관합니다. 음성 인식 오류가 있을 수 있어요.",
                                            color = Muted,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                    // The saved view shows the server "text", falling back to
                                    // "preview" through optString's default argument. Its
                                    // new-recording button is disabled while anything is
                                    // processing, while the caller is busy or while an upload is
                                    // pending.
                                    if (drafting.optString(
                                            "status"
                                        ) == "saved"
                                    ) {
                                        Text(
                                            drafting.optString(
                                                "text",
                                                drafting.optString("preview")
                                            )
                                        ); Text(
                                        "연결된 인맥의 이야기에서도 전체 전사문을 다시 볼 수 있어요.",
                                        color = Muted
                                    );PrimaryButton(
                                            "새 음성 기록",
                                            Icons.Outlined.Mic,
                                            enabled = processing.value.isBlank() && !busy && pending.value == null,
                                            onClick = {
                                                begin(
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
                                        // The draft form. Every change handler below assigns its
                                        // state and then calls persistEdits, so each edit is
                                        // stored at once under this recording's id.
                                        if (warnings.value.isNotBlank()) Text(
                                            warnings.value, color = AccentInk
                                        ); if (person.value.isBlank()) Text(
                                            "대화 상대를 확정하지 못했어요. 인맥을 선택해 주세요.",
                                            color = Muted
                                        )
                                        PersonPicker(
                                            data.people,
                                            person.value,
                                            "대화한 인맥",
                                            {
                                                // The state is assigned before persisting because
                                                // persistEdits reads the current
                                                // values from these MutableStates. Reversing the two
                                                // lines would store the previous value. The text,
                                                // task and due handlers follow the same order.
                                                person.value = it
                                                persistEdits(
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
                                        // The draft text field. Its handler follows the same
                                        // assign-then-persist order as the person picker, so the
                                        // stored snapshot already holds the new text.
                                        FormField(
                                            text.value,
                                            {
                                                text.value = it
                                                persistEdits(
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
                                            // The editor callback does not assign memoryDraft
                                            // itself. persistEdits stores whatever
                                            // memoryDraft.value holds at that moment.
                                            persistEdits(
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
                                            // When the memory draft has a commitment, the separate
                                            // task and due fields are hidden. confirmHandler then
                                            // sends them as empty strings instead.
                                            Section("다음에 이어갈 일"); FormField(
                                            task.value,
                                            {
                                                task.value = it
                                                persistEdits(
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
                                                persistEdits(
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
                                            color = Muted,
                                            style = MaterialTheme.typography.bodySmall
                                        );if (processing.value.isBlank()) TextButton(onClick = {
                                            prepare(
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
                                                historyRevision,
                                                drafting
                                            )
                                        }, content = {
                                            Text(
                                                "AI 저장이 실패했어요. 현재 수정 내용으로 다시 시도"
                                            )
                                        }); Row {
                                            // The review checkbox is disabled during processing
                                            // and while the caller is busy. Every stored edit
                                            // unchecks it through persistEdits.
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
                                        // Confirm requires all of the following: the review box
                                        // checked, a person that exists in data.people, non-blank
                                        // text, a memory draft valid for this transcript, the
                                        // caller not busy and no processing under way.
                                        PrimaryButton(
                                            "확인하고 인맥에 연결",
                                            enabled = reviewed.value && data.people.any { it.id == person.value } &&
                                                text.value.isNotBlank() && memoryDraft.value.valid(
                                                drafting.getString("transcript")
                                            ) && !busy && processing.value.isBlank(),
                                            onClick = {
                                                confirmHandler(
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
                                            color = Muted,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    } }
                            Spacer(modifier = Modifier.height(18.dp))
                            TextButton(
                                onClick = { history.value = true },
                                enabled = !recording.value && processing.value.isBlank(),
                                content = { Text("음성 기록") })
                            TextButton(
                                onClick = manual,
                                enabled = !recording.value && processing.value.isBlank(),
                                content = { Text("대화를 직접 기록하기") })
}

/**
 * Asks the server to prepare an AI draft for a transcribed recording and loads the result. Callers
 * are processPending after an upload and the retry button in the draft form.
 */
private fun prepare(
    scope: CoroutineScope,
    request: suspend (method: String, path: String, body: JSONObject) -> JSONObject,
    activeId: MutableState<String>,
    item: MutableState<JSONObject?>,
    processing: MutableState<String>,
    error: MutableState<String>,
    store: VoiceCaptureStore,
    data: AppData,
    person: MutableState<String>,
    text: MutableState<String>,
    task: MutableState<String>,
    due: MutableState<String>,
    memoryDraft: MutableState<MemoryDraftState>,
    warnings: MutableState<String>,
    reviewed: MutableState<Boolean>,
    historyRevision: MutableIntState,
    value: JSONObject,
) {

    // activeId and item are set to the given recording before the request, so the draft section
    // already shows this recording under the progress bar.
    scope.launch {
        activeId.value = value.getString("id")
        item.value = value
        processing.value = "관련 인맥과 대화 내용을 AI가 정리하고 있어요…"
        error.value = ""
        try {
            // The reference date is the device's current date in ISO yyyy-MM-dd form, taken when
            // the request is sent.
            val prepared =
                request(
                    "POST",
                    "/${ value.getString("id")}/prepare",
                    JSONObject().put("referenceDate", LocalDate.now().toString()),
                )
            // On success the prepared response goes through apply, so stored edits for this id
            // still take priority over the new AI fields.
            apply(store, data, activeId, item, person, text, task, due,
                memoryDraft, warnings, reviewed, prepared)
        } catch (caught: CancellationException) {
            throw caught
        } catch (caught: Exception) {
            // AI 정리가 실패하면 원본 항목을 그대로 반영한다.
            apply(store, data, activeId, item, person, text, task, due,
                memoryDraft, warnings, reviewed, value)
            error.value = caught.message ?: "AI 정리에 실패했어요. 전체 전사문은 히스토리에 남아 있어요."
        } finally {
            // In the finally block processing is cleared on every outcome, including cancellation.
            // historyRevision is bumped, which makes an open history dialog reload its first page.
            processing.value = ""
            historyRevision.intValue++
        }
    }
}

/**
 * The transcript toggle label. It shows the transcript length in characters while the transcript
 * is collapsed.
 */
@Composable
private fun RowScope.TranscriptToggleText(value: JSONObject, showTranscript: MutableState<Boolean>) {
    // The length is String.length, counted in UTF-16 units. A missing transcript shows 0.
    Text(if (showTranscript.value) "전체 STT 전사문 접기" else "전체 STT 전사문 보기 · ${value.optString("transcript").length}자")
}

/**
 * Assigns the chosen person and stores the full edit snapshot, in the same assign-then-persist
 * order as the inline handlers.
 */
private fun personEditHandler(person: MutableState<String>, item: MutableState<JSONObject?>, store: VoiceCaptureStore, text: MutableState<String>, task: MutableState<String>, due: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, reviewed: MutableState<Boolean>, newValue: String) {
    person.value = newValue
    persistEdits(item, store, person, text, task, due, memoryDraft, reviewed)
}

/**
 * Cuts the text to its first 20,000 characters before storing it. Longer input is silently
 * truncated.
 */
private fun textEditHandler(text: MutableState<String>, item: MutableState<JSONObject?>, store: VoiceCaptureStore, person: MutableState<String>, task: MutableState<String>, due: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, reviewed: MutableState<Boolean>, newValue: String) {
    text.value = newValue.take(20_000)
    persistEdits(item, store, person, text, task, due, memoryDraft, reviewed)
}

private fun taskEditHandler(task: MutableState<String>, item: MutableState<JSONObject?>, store: VoiceCaptureStore, person: MutableState<String>, text: MutableState<String>, due: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, reviewed: MutableState<Boolean>, newValue: String) {
    // Cuts the task to 1,000 characters before storing the snapshot.
    task.value = newValue.take(1_000)
    persistEdits(item, store, person, text, task, due, memoryDraft, reviewed)
}

private fun dueEditHandler(due: MutableState<String>, item: MutableState<JSONObject?>, store: VoiceCaptureStore, person: MutableState<String>, text: MutableState<String>, task: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, reviewed: MutableState<Boolean>, newValue: String) {
    // Keeps at most 10 characters, exactly the length of a yyyy-MM-dd date. Any further typing is
    // dropped.
    due.value = newValue.take(10)
    persistEdits(item, store, person, text, task, due, memoryDraft, reviewed)
}

/**
 * Forwards every argument unchanged to prepare.
 */
private fun prepareHandler(
    scope: CoroutineScope,
    request: suspend (String, String, JSONObject) -> JSONObject,
    activeId: MutableState<String>,
    item: MutableState<JSONObject?>,
    processing: MutableState<String>,
    error: MutableState<String>,
    store: VoiceCaptureStore,
    data: AppData,
    person: MutableState<String>,
    text: MutableState<String>,
    task: MutableState<String>,
    due: MutableState<String>,
    memoryDraft: MutableState<MemoryDraftState>,
    warnings: MutableState<String>,
    reviewed: MutableState<Boolean>,
    historyRevision: MutableIntState,
    value: JSONObject,
) {
    prepare(scope, request, activeId, item, processing, error, store, data, person, text, task, due, memoryDraft, warnings, reviewed, historyRevision, value)
}

// Checks the due date when a separate task was entered, then confirms the edited recording.
private fun ColumnScope.confirmHandler(confirm: (String, JSONObject, () -> Unit) -> Unit, value: JSONObject, memoryDraft: MutableState<MemoryDraftState>, task: MutableState<String>, due: MutableState<String>, error: MutableState<String>, person: MutableState<String>, text: MutableState<String>, store: VoiceCaptureStore, saved: (String) -> Unit) {
    // The due date is checked only when a separate task is used, that is, when there is no
    // commitment and the task is non-blank. A blank task skips the check, and any due text is then
    // sent as is.
    if (!memoryDraft.value.hasCommitment && task.value.isNotBlank()) {
        // LocalDate.parse accepts only ISO yyyy-MM-dd. A blank due, or a value like "3/5", fails,
        // sets the error and stops before confirm is called.
        val parsed = runCatching { LocalDate.parse(due.value) }
        if (parsed.isFailure) {
            error.value = "기한을 YYYY-MM-DD로 입력해 주세요."
            return
        }
    }
    val id = value.getString("id")
    // The payload sends task and due as empty strings whenever the memory draft has a commitment,
    // so the follow-up comes only from the selected commitment. The memory is serialized with
    // json(true).
    val obj = JSONObject().put("personId", person.value).put("text", text.value).put("task", if (memoryDraft.value.hasCommitment) "" else task.value).put("due", if (memoryDraft.value.hasCommitment) "" else due.value).put("memory", memoryDraft.value.json(true))
    // The callback runs only when the caller reports success. It then drops the stored edits for
    // this id and passes the person id, read at that moment, to saved.
    confirm(id, obj) { store.clearEdits(value.getString("id")); saved(person.value) }
}

/**
 * A dialog listing earlier recordings. Its rows, cursor, loading flag and error are remembered per
 * dialog instance, so each opening starts empty and loads the first page.
 */
@Composable
fun RecordingHistoryDialog(request: suspend (String, String, JSONObject?) -> JSONObject, revision: Int = 0, dismiss: () -> Unit, open: (JSONObject) -> Unit) {
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val cursor = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Load when the dialog opens and whenever `revision` changes.
    LaunchedEffect(revision) { loadRecordingHistory(scope, request, loading, error, cursor, rows, false) }
    // Closing, whether by the button or by dismissing outside, calls only dismiss. Choosing a row
    // goes through open instead.
    AlertDialog(onDismissRequest = dismiss, confirmButton = { TextButton(dismiss) { Text("닫기") } }, title = { Text("최근 음성기록") }, text = {
        RecordingHistoryList(scope, request, rows, loading, open, error, cursor)
    })
}

// Loads a page of the recording history. With [more], the next page before the current
// cursor is appended to the rows; otherwise the rows are replaced by the first page.
private fun loadRecordingHistory(
  scope: CoroutineScope,
  request: suspend (String, String, JSONObject?) -> JSONObject,
  loading: MutableState<Boolean>,
  error: MutableState<String>,
  cursor: MutableState<String>,
  rows: MutableState<List<JSONObject>>,
  more: Boolean
) {
  // Runs in the caller's scope, and nothing stops two loads from overlapping. loading stays true
  // from the start until the finally block, whatever the outcome.
  scope.launch {
    loading.value = true
    error.value = ""
    try {
      // The cursor is used only for a "more" load with a non-blank cursor. Otherwise the path is
      // empty, which requests the first page.
      val path = if (more && cursor.value.isNotBlank()) "?before=${cursor.value}" else ""
      val response = request("GET", path, null)
      val array = response.getJSONArray("recordings")
      // A response without a "recordings" array makes getJSONArray throw a JSONException. That is
      // caught below and shown as the error, and the rows stay as they were.
      val loaded = (0 until array.length()).map { index -> array.getJSONObject(index) }
      // A first-page load replaces the rows, while "more" appends. For example, 20 existing rows
      // plus 10 loaded give 30.
      rows.value = if (more) rows.value + loaded else loaded
      // optString returns an empty string when "nextCursor" is absent, which hides the "more"
      // button and ends paging.
      cursor.value = response.optString("nextCursor")
    } catch (cause: CancellationException) {
      throw cause
    } catch (cause: Exception) {
      error.value = cause.message.orEmpty()
    } finally {
      loading.value = false
    }
  }
}

// Body of the recording history dialog: the transcribed records, a loading bar,
// the last error with a retry button and a button for the next page.
@Composable
private fun RecordingHistoryList(
    scope: CoroutineScope,
    request: suspend (String, String, JSONObject?) -> JSONObject,
    rows: MutableState<List<JSONObject>>,
    loading: MutableState<Boolean>,
    open: (JSONObject) -> Unit,
    error: MutableState<String>,
    cursor: MutableState<String>
) {
    // The list is limited to 500 dp in height and scrolls inside the dialog.
    Column(
        modifier = Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState())
    ) {
        // The empty message waits until loading has finished, so it does not flash while the first
        // page loads.
        if (rows.value.isEmpty() && !loading.value) {
            Text("아직 전사한 음성 기록이 없어요.")
        }
        // Every row is disabled while any load is running, which prevents opening a recording and
        // paging at the same time.
        for (r in rows.value) {
            val enabled = !loading.value
            // Clicking a row clears the previous error and hands the row, the request function and
            // the shared loading and error states to loadRecording.
            TextButton(
                onClick = {
                    // Fetches the full record before opening it
                    scope.launch {
                        error.value = ""
                        loadRecording(open, request, r, loading, error)
                    }
                },
                enabled = enabled
            ) {
                Column {
                    // createdAt must be an ISO-8601 instant such as one ending in "Z". It is shown
                    // in the device's time zone as yyyy-MM-dd HH:mm.
                    val formatted = try {
                        Instant.parse(r.getString("createdAt")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    } catch (e: Throwable) {
                        // On any parse failure the raw text is shown, cut to 16 characters. For an
                        // ISO timestamp that covers the date, hours and minutes.
                        r.optString("createdAt").take(16)
                    }
                    Text(formatted)
                    Text(if (r.optString("status") == "saved") "인맥에 연결됨" else "연결 전 초안", color = AccentInk)
                    Text(r.optString("preview"), color = Ink, maxLines = 3)
                }
            }
        }
        // The progress bar comes after the rows, so during a "more" load it appears below the rows
        // already shown.
        if (loading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (!error.value.isBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
            // Retry always reloads the first page and replaces the rows, even when the failed
            // request was a "more" load.
            TextButton(onClick = { loadRecordingHistory(scope, request, loading, error, cursor, rows, false) }) { Text("다시 시도") }
        }
        // The "more" button is shown while the last response supplied a cursor and is disabled
        // during any load.
        if (!cursor.value.isBlank()) {
            val enabled = !loading.value
            TextButton(
                onClick = { loadRecordingHistory(scope, request, loading, error, cursor, rows, true) },
                enabled = enabled
            ) { Text("더 보기") }
        }
    }
}
