// The first, plainer recording screen (record, upload, edit, save), kept beside the fuller one in
// RecordingScreen.kt that the app shows; nothing calls it.
package kr.evberix.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.evberix.app.data.VoiceCapture
import kr.evberix.app.data.VoiceCaptureStore
import kr.evberix.app.domain.AppData
import org.json.JSONObject
import java.io.File

/**
 * Two kinds of state are kept: the `remember` values (recording flag, extraction, warnings,
 * dialogs) are lost when the activity is recreated, while the `rememberSaveable` ones (activeId,
 * person, summary, task, deadline, requestedStart, manuallyEdited) survive it, and a kept activeId
 * makes the first effect reload that recording.
 */
@Composable
private fun RecordingScreenBasic(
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
    // The store and recorder are keyed on accountScope, so another account gets its own store and
    // recorder.
    val store = remember(accountScope) { VoiceCaptureStore(context, accountScope) }
    val capture = remember(accountScope) { VoiceCapture(context, store) }
    var recording by remember { mutableStateOf(false) }
    var elapsed by remember { mutableLongStateOf(0L) }
    var processing by remember { mutableStateOf("") }
    var failure by remember { mutableStateOf("") }
    // pending is the recording the store still holds for upload, or null; it drives the "올리지 못한
    // 녹음" notice and keeps autoStart from starting.
    var pending by remember { mutableStateOf(store.pending()) }
    var extraction by remember { mutableStateOf<JSONObject?>(null) }
    // Blank means no recording is open, so the first effect may start a new one instead of
    // loading.
    var activeId by rememberSaveable { mutableStateOf(initialRecording.orEmpty()) }
    // Saved across recreation, so autoStart calls begin at most once even if the screen is
    // rebuilt.
    var requestedStart by rememberSaveable { mutableStateOf(false) }
    var person by rememberSaveable { mutableStateOf(initialPerson.orEmpty()) }
    var summary by rememberSaveable { mutableStateOf("") }
    var task by rememberSaveable { mutableStateOf("") }
    var deadline by rememberSaveable { mutableStateOf("") }
    var memoryControlJson by remember { mutableStateOf(MemoryDraftState()) }
    var warnings by remember { mutableStateOf("") }
    var transcriptRequested by remember { mutableStateOf(false) }
    var manuallyEdited by rememberSaveable { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    var discarding by remember { mutableStateOf(false) }
    // Bumped by prepare and start, and handed to the history dialog as an input.
    var transcriptRevision by remember { mutableIntStateOf(0) }

    // Fills the editable fields from a recording that is already saved.
    fun apply(value: JSONObject) {
        // Unlike prepare, this resets the memory draft and leaves transcriptRevision alone. The
        // fallbacks keep the current id and person when the response lacks them, while text, task,
        // due and warnings become "" when absent.
        extraction = value
        activeId = value.optString("id", activeId)
        person = value.optString("person", person)
        summary = value.optString("text")
        task = value.optString("task")
        deadline = value.optString("due")
        memoryControlJson = MemoryDraftState()
        warnings = value.optString("warnings")
        manuallyEdited = false
    }

    // Fills the editable fields from a recording that still needs review.
    fun prepare(value: JSONObject) {
        // Same fields as apply, but the memory draft is left as it is and transcriptRevision is
        // bumped.
        extraction = value
        activeId = value.optString("id", activeId)
        person = value.optString("person", person)
        summary = value.optString("text")
        task = value.optString("task")
        deadline = value.optString("due")
        warnings = value.optString("warnings")
        manuallyEdited = false
        transcriptRevision++
    }

    fun stop() {
        scope.launch {
            try {
                val recorded = capture.stop()
                // The recording flag and processing text are cleared before the upload, so the
                // screen leaves recording mode while the upload runs. pending is read again, so a
                // failed upload keeps the notice.
                recording = false; processing = ""; pending = store.pending()
                // Only when capture.stop returned a recording is the pending entry uploaded, with
                // its id, audio file and duration in ms. A "saved" status goes through apply and
                // anything else through prepare.
                if (recorded != null) store.pending()?.let {
                    val uploaded = upload(it.getString("id"), File(it.getString("audioPath")), it.getLong("durationMs"))
                    extraction = uploaded
                    if (uploaded.optString("status") == "saved") apply(uploaded) else prepare(uploaded)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that it is not shown as a failure.
                throw error
            } catch (error: Exception) {
                // recording follows capture.isRecording, so if the recorder is still running the
                // stop button stays on screen.
                recording = capture.isRecording; processing = ""; failure = error.message ?: ""
            }
        }
    }

    fun start() {
        try {
            // stop is passed as the limit callback, so a recording that hits the limit goes
            // through the same stop-and-upload path as the button.
            capture.start(onLimit = ::stop)
            recording = true
            failure = ""
            // Every field of the previous recording is cleared, so its values cannot be saved
            // under the new recording's id.
            extraction = null; activeId = ""; person = ""; summary = ""; task = ""
            deadline = ""; memoryControlJson = MemoryDraftState(); warnings = ""; manuallyEdited = false
            transcriptRevision++
        } catch (error: Exception) {
            // Any exception from start leaves recording false and shows this fixed message instead
            // of the error text.
            recording = false; failure = "녹음을 시작하지 못했어요. 잠시 뒤 다시 시도해 주세요."
        }
    }

    // After a denial only the message is shown. The user must tap again, which runs begin and asks
    // again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            start()
        } else {
            failure = "녹음하려면 마이크 권한이 필요해요. 권한을 허용한 뒤 다시 눌러 주세요."
        }
    }
    fun begin() {
        val permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        // With RECORD_AUDIO already granted, recording starts without a permission dialog.
        if (permissionState == PackageManager.PERMISSION_GRANTED) start() else permission.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Holds the stop of the latest composition, so onDispose does not call one captured by an
    // earlier composition.
    val stopLatest = rememberUpdatedState { stop() }
    // Stops an active recording when the screen leaves composition.
    DisposableEffect(lifecycle, capture) {
        // Leaving while idle does nothing. Only an active recording is stopped.
        onDispose { if (capture.isRecording) stopLatest.value() }
    }
    // The loop polls every 500 ms and ends when recording becomes false.
    LaunchedEffect(recording) { while (recording) { elapsed = capture.elapsed; delay(500) } }
    // Keyed on Unit, so this runs when the screen enters composition. A known activeId is loaded
    // from the server; otherwise autoStart begins only if nothing is pending and no start was
    // requested before.
    LaunchedEffect(Unit) {
        if (activeId.isNotBlank()) {
            processing = "음성 기록을 불러오고 있어요…"
            try {
                // Read with GET on "/" plus the id and no body; the status picks apply or prepare
                // as after an upload.
                val loaded = request("GET", "/$activeId", null)
                processing = ""
                if (loaded.optString("status") == "saved") {
                    apply(loaded)
                } else {
                    prepare(loaded)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) { failure = error.message ?: ""; processing = "" }
        } else if (autoStart && pending == null && !requestedStart) {
            requestedStart = true; begin()
        }
    }
    // While recording, back stops and uploads instead of leaving the screen.
    BackHandler(recording) { stop() }
    Page {
        if (failure.isNotBlank()) Text(failure)
        if (processing.isNotBlank()) Text(processing)
        if (recording) {
            // Shows whole seconds, e.g. 12,400 ms reads as "녹음 중 12초".
            Text("녹음 중 ${elapsed / 1000}초")
            Button(onClick = { stop() }) { Text("녹음 끝내기") }
        } else {
            // Disabled while the caller is busy or a load message is shown.
            Button(onClick = { begin() }, enabled = !busy && processing.isBlank()) { Text("녹음 시작") }
            TextButton(onClick = manual) { Text("직접 입력") }
            TextButton(onClick = { history = true }) { Text("지난 녹음") }
        }
        if (pending != null) {
            Text("올리지 못한 녹음이 있어요.")
            TextButton(onClick = { discarding = true }) { Text("삭제") }
        }
        // The edit fields appear only once an extraction exists, and any edit marks the draft as
        // manually edited.
        extraction?.let { value ->
            OutlinedTextField(person, { person = it; manuallyEdited = true }, label = { Text("사람") })
            OutlinedTextField(summary, { summary = it; manuallyEdited = true }, label = { Text("내용") })
            OutlinedTextField(task, { task = it; manuallyEdited = true }, label = { Text("할 일") })
            OutlinedTextField(deadline, { deadline = it; manuallyEdited = true }, label = { Text("기한") })
            if (warnings.isNotBlank()) Text(warnings)
            TextButton(onClick = { transcriptRequested = !transcriptRequested }) { Text("원문 보기") }
            if (transcriptRequested) Text(value.optString("transcript"))
            // confirm gets the current id, the edited fields under the keys "person", "text",
            // "task" and "due", and a callback that reports the id to saved.
            Button(
                onClick = {
                    val body = JSONObject()
                        .put("person", person)
                        .put("text", summary)
                        .put("task", task)
                        .put("due", deadline)
                    confirm(activeId, body) { saved(activeId) }
                },
                enabled = !busy,
            ) { Text("저장") }
        }
    }
    if (history) {
        // Closing the dialog only hides it. Picking a recording hides it, clears the failure and
        // fills the fields through apply or prepare by status.
        RecordingHistoryDialog(request, transcriptRevision, {
            history = false
        }, { loaded ->
            history = false
            failure = ""
            if (loaded.optString("status") == "saved") {
                apply(loaded)
            } else {
                prepare(loaded)
            }
        })
    }
    // Confirm clears the pending entry from the store and hides the notice; cancel only closes the
    // dialog.
    if (discarding) AlertDialog(onDismissRequest = { discarding = false }, confirmButton = {
        TextButton({ pending?.getString("id")?.let(store::clear); pending = null; discarding = false; failure = "" }) { Text("확인") }
    }, dismissButton = { TextButton({ discarding = false }) { Text("취소") } },
        title = { Text("녹음 삭제") }, text = { Text("올리지 못한 녹음을 삭제할까요?") })
}
