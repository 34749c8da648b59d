/*
 * Fetches the record for the item's id through the given request function and hands the response
 * to open, keeping loading true meanwhile and putting any failure's message into error.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun loadRecording(
    open: (JSONObject) -> Unit,
    request: suspend (String, String, JSONObject?) -> JSONObject,
    item: JSONObject,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) {
    loading.value = true
    try {
        open(request("GET", "/${item.getString("id")}", null))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message.orEmpty()
    } finally {
        // Cleared on every exit, including cancellation.
        loading.value = false
    }
}
