package kr.evberix.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kr.evberix.app.data.VoiceCapture
import kr.evberix.app.data.VoiceCaptureStore
import kr.evberix.app.domain.AppData
import org.json.JSONObject

private fun processPending(
    scope: CoroutineScope,
    pending: MutableState<JSONObject?>,
    upload: suspend (String, File, Long) -> JSONObject,
    capture: VoiceCaptureStore,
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
    history: MutableIntState,
) {
    // Without a saved pending capture there is nothing to upload, so no coroutine is launched.
    val saved = pending.value ?: return
    scope.launch {
        processing.value = "녹음 전체를 텍스트로 변환하고 히스토리에 저장하고 있어요…"
        error.value = ""
        try {
            val completed = upload(
                saved.getString("id"),
                capture.file(saved.getString("id")),
                saved.optLong("durationMs"),
            )
            // A blank transcript is thrown as an error. The catch below then skips clear(), so the
            // capture stays on the device for a retry.
            if (completed.optString("transcript").isBlank()) kotlin.error("전체 전사문을 확인하지 못했어요. 녹음은 유지됩니다.")
            activeId.value = completed.getString("id")
            // The local capture is cleared only after a successful upload with a non-blank
            // transcript.
            capture.clear(saved.getString("id"))
            pending.value = null
            item.value = completed
            processing.value = ""
            prepare(scope, request, activeId, item, processing, error, capture, data, person, text, task, due, memoryDraft, warnings, reviewed, history, completed)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "전사하지 못했어요. 녹음은 기기에 유지됩니다."
            processing.value = ""
        }
    }
}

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
    history: MutableIntState,
) {
    // stop can be reached from the recorder callback and from the background observer. This guard
    // makes any call after the first do nothing.
    if (!recording.value) return
    // The flag is cleared before recorder.stop(), so a call made while stopping returns at the
    // guard above.
    recording.value = false
    try {
        // If stop() or pending() throws, processPending is never called and only the message is
        // shown. The recording flag stays false.
        elapsed.longValue = recorder.stop()
        pending.value = store.pending()
        processPending(scope, pending, upload, store, processing, error, activeId, item, request, data, person, text, task, due, memoryDraft, warnings, reviewed, history)
    } catch (e: Exception) {
        error.value = e.message ?: ""
    }
}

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
    history: MutableIntState,
) {
    // The previous result and draft are cleared before a new recording starts.
    memoryDraft.value = MemoryDraftState()
    error.value = ""
    activeId.value = ""
    item.value = null
    text.value = ""
    task.value = ""
    due.value = ""
    warnings.value = ""
    reviewed.value = false
    try {
        recorder.start {
            stop(recorder, store, recording, elapsed, pending, scope, upload, processing, error, activeId, item, request, data, person, text, task, due, memoryDraft, warnings, reviewed, history)
        }
        // The flag is set only after recorder.start returns. If start throws, recording stays
        // false and elapsed keeps its old value.
        recording.value = true
        elapsed.longValue = 0L
    } catch (e: Exception) {
        error.value = e.message ?: "마이크를 사용할 수 없어요."
    }
}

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
    history: MutableIntState,
) {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        start(recorder, memoryDraft, error, activeId, item, text, task, due, warnings, reviewed, store, recording, elapsed, pending, scope, upload, processing, request, data, person, history)
    } else {
        // Without the permission, only the request is launched, and no recording starts in this
        // call.
        permission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

// Stops the recording when the owner goes to the background; detaches again on dispose.
private fun DisposableEffectScope.stopWhenBackgrounded(
    owner: LifecycleOwner,
    stopLatest: State<() -> Unit>,
    recorder: VoiceCapture,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            // The state is read when the event fires, so the most recent stop lambda runs.
            stopLatest.value()
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose {
        // The observer is removed before release, so a later ON_STOP cannot stop a released
        // recorder.
        owner.lifecycle.removeObserver(observer)
        recorder.release()
    }
}
