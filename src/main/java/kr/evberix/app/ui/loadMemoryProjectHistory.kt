/*
 * Loads a project's history by id and converts the response's history array with memoryObjects
 * into historyState. Any non-cancellation failure, including a response that is not an object,
 * keeps the old state and reports its message through errorState.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kr.evberix.app.IeumViewModel
import org.json.JSONObject

internal suspend fun loadMemoryProjectHistory(
  vm: IeumViewModel,
  project: JSONObject,
  historyState: MutableState<List<JSONObject>?>,
  errorState: MutableState<String>
) {
  try {
    val response = vm.memoryRequest("GET", "/projects/${project.getString("id")}/history")
    historyState.value = memoryObjects((response as JSONObject).optJSONArray("history"))
  } catch (error: CancellationException) {
    // Rethrown rather than caught by the general handler below.
    throw error
  } catch (error: Exception) {
    errorState.value = error.message.orEmpty()
  }
}
