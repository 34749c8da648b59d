/*
 * Fetches an item by its id and puts the response object into editState; any other failure,
 * including a non-object response, leaves editState untouched and writes the message to
 * errorState.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kr.evberix.app.IeumViewModel
import org.json.JSONObject

internal suspend fun loadItemForEdit(
  vm: IeumViewModel,
  item: JSONObject,
  editState: MutableState<JSONObject?>,
  errorState: MutableState<String>
) {
  try {
    val response = vm.memoryRequest("GET", "/items/${item.getString("id")}")
    editState.value = response as JSONObject
  } catch (error: CancellationException) {
    throw error
  } catch (error: Exception) {
    errorState.value = error.message.orEmpty()
  }
}
