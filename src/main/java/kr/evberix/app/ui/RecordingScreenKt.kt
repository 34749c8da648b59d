package kr.evberix.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kr.evberix.app.data.VoiceCaptureStore
import kr.evberix.app.domain.AppData
import org.json.JSONObject

internal fun CoroutineScope.prepare(
    request: suspend (method: String, path: String, body: JSONObject) -> JSONObject,
    store: VoiceCaptureStore,
    data: AppData,
    activeId: MutableState<String?>,
    item: MutableState<JSONObject?>,
    processing: MutableState<String>,
    error: MutableState<String>,
    reviewed: MutableState<Boolean>,
    history: MutableIntState,
    value: JSONObject,
    person: MutableState<String>,
    text: MutableState<String>,
    task: MutableState<String>,
    due: MutableState<String>,
    memoryDraft: MutableState<MemoryDraftState?>,
    warnings: MutableState<String>,
) {

    launch {
        activeId.value = value.getString("id")
        item.value = value
        processing.value = "관련 인맥과 대화 내용을 AI가 정리하고 있어요…"
        error.value = ""
        try {
            // The reference date is the device's local date in ISO yyyy-MM-dd form.
            val prepared =
                request(
                    "POST",
                    "/${ value.getString("id")}/prepare",
                    JSONObject().put("referenceDate", LocalDate.now().toString()),
                )
            applyPrepared(store, data, activeId, item, person, text, task, due,
                memoryDraft, warnings, reviewed, prepared)
        } catch (caught: CancellationException) {
            // Rethrow cancellation so the coroutine really stops, rather than being reported as an
            // AI failure and replaced with the original item.
            throw caught
        } catch (caught: Exception) {
            // AI 정리가 실패하면 원본 항목을 그대로 반영한다.
            applyPrepared(store, data, activeId, item, person, text, task, due,
                memoryDraft, warnings, reviewed, value)
            error.value = caught.message ?: "AI 정리에 실패했어요. 전체 전사문은 히스토리에 남아 있어요."
        } finally {
            processing.value = ""
            // This runs on success, failure and cancellation, so the progress text is always
            // cleared and the history counter changes after every attempt.
            history.intValue++
        }
    }
}
