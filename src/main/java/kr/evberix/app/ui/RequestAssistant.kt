/*
 * Runs the assistant callback on the raw text with kind and label, clearing error and result first
 * and then storing either the returned JSON or the failure message; processing stays true only
 * while the call runs.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun requestAssistant(
    assistant: (suspend (String, String, String) -> JSONObject)?,
    kind: String,
    label: String,
    processing: MutableState<Boolean>,
    error: MutableState<String>,
    result: MutableState<JSONObject?>,
    raw: MutableState<String>
) {
    processing.value = true
    error.value = ""
    result.value = null

    try {
        val source = assistant ?: throw IllegalStateException("서버 계정 연결이 필요해요.")

        val nextResult = source(
            raw.value,
            kind,
            label
        )

        result.value = nextResult
    } catch (caught: CancellationException) {
        throw caught
    } catch (caught: Exception) {
        error.value = caught.message ?: "정리하지 못했어요. 인식 원문은 유지됩니다."
    } finally {
        processing.value = false
    }
}
