package kr.evberix.app.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kr.evberix.app.IeumViewModel
import org.json.JSONObject

// Loads a page of memory items, filtered by person and project; with more, the page
// before the current cursor is appended to the rows already shown.
private fun loadMemories(
  scope: CoroutineScope,
  personId: String?,
  vm: IeumViewModel,
  loading: MutableState<Boolean>,
  error: MutableState<String>,
  allPeople: MutableState<Boolean>,
  project: MutableState<JSONObject?>,
  cursor: MutableState<String>,
  rows: MutableState<List<JSONObject>>,
  more: Boolean = false,
) {
  scope.launch {
    loading.value = true
    error.value = ""
    // Cancellation is rethrown so the scope can still stop this coroutine; any other failure
    // becomes the error text, or empty when it has no message.
    try {
      val q = mutableListOf<String>()
      if (!allPeople.value && personId != null) q.add("personId=$personId")
      project.value?.let { q.add("projectId=${it.getString("id")}") }
      if (more && cursor.value.isNotBlank()) q.add("before=${cursor.value}")
      // With person p1 and project x this requests "/items?personId=p1&projectId=x"; with no
      // filters, plain "/items".
      val response = vm.memoryRequest("GET", "/items${if (q.isEmpty()) "" else "?" + q.joinToString("&")}") as JSONObject
      val next = response.optJSONArray("items").memoryObjects()
      rows.value = if (more) rows.value + next else next
      // optString gives an empty string when nextCursor is absent, so a blank cursor makes the
      // next "more" load skip the before filter.
      cursor.value = response.optString("nextCursor")
    } catch (e: Exception) { if (e is CancellationException) throw e; error.value = e.message ?: "" }
    finally { loading.value = false }
  }
}

// Asks the server to prepare a memory from the given note; ignored while one is already being prepared.
private fun prepareMemory(
  scope: CoroutineScope,
  preparing: MutableState<Boolean>,
  vm: IeumViewModel,
  error: MutableState<String>,
  prepared: MutableState<JSONObject?>,
  noteId: String,
) {
  if (preparing.value) return
  scope.launch {
    preparing.value = true
    error.value = ""
    try {
      val response = vm.memoryRequest(
        "POST",
        "/prepare",
        JSONObject()
          .put("sourceNoteId", noteId)
          .put("referenceDate", LocalDate.now().toString()),
      ) as JSONObject
      prepared.value = response
    } catch (e: Exception) { if (e is CancellationException) throw e; error.value = e.message ?: "" }
    finally { preparing.value = false }
  }
}
