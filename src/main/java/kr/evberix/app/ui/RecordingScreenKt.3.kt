package kr.evberix.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
  scope.launch {
    loading.value = true
    error.value = ""
    try {
      val path = if (more && cursor.value.isNotBlank()) "?before=${cursor.value}" else ""
      val response = request("GET", path, null)
      val array = response.getJSONArray("recordings")
      val loaded = (0 until array.length()).map { index -> array.getJSONObject(index) }
      // Set only after the whole page parses, so a malformed response leaves the existing rows
      // unchanged.
      rows.value = if (more) rows.value + loaded else loaded
      cursor.value = response.optString("nextCursor")
    } catch (cause: CancellationException) {
      // Rethrown so coroutine cancellation ends the load instead of showing up as an error
      // message.
      throw cause
    } catch (cause: Exception) {
      error.value = cause.message.orEmpty()
    } finally {
      // Runs on success, failure and cancellation alike.
      loading.value = false
    }
  }
}
