/*
 * Loads the history of one item and publishes it to historyState, passing the response's history
 * array (null if absent) through memoryObjects. Failures other than cancellation leave
 * historyState as it was and put the message into errorState.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kr.evberix.app.IeumViewModel
import org.json.JSONObject

internal suspend fun loadItemHistory(
  vm: IeumViewModel,
  item: JSONObject,
  historyState: MutableState<List<JSONObject>?>,
  errorState: MutableState<String>
) {
  try {
    val response = vm.memoryRequest("GET", "/items/${item.getString("id")}/history")
    historyState.value = memoryObjects((response as JSONObject).optJSONArray("history"))
  } catch (error: CancellationException) {
    // Cancellation must escape so the calling coroutine actually stops.
    throw error
  } catch (error: Exception) {
    errorState.value = error.message.orEmpty()
  }
}
