/*
 * Calls a caller-supplied suspend preview function and writes its JSON result, error text and
 * fetching flag into Compose state holders.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kr.evberix.app.domain.newId
import org.json.JSONObject

private suspend fun fetchMergePreview(
    preview: suspend (String, String, Set<String>) -> JSONObject,
    sourceId: String,
    targetId: MutableState<String>,
    fields: MutableState<Set<String>>,
    result: MutableState<JSONObject?>,
    requestId: MutableState<String>,
    failure: MutableState<String>,
    fetching: MutableState<Boolean>
) {
    try {
        result.value = preview(sourceId, targetId.value, fields.value)
        // A new request id is issued only after the preview returns, so a failed call keeps the
        // previous id.
        requestId.value = newId()
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as an error, so the coroutine still stops.
        throw e
    } catch (e: Exception) {
        failure.value = e.message ?: "미리보기를 불러오지 못했어요."
    } finally {
        fetching.value = false
    }
}
