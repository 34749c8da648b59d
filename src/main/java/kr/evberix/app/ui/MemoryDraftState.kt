/*
 * Keeps an editable draft of memory candidates in Compose snapshot state, loaded from a JSONObject
 * and written back by json(). The constructor reads projectId, projectTitle and an items array
 * into MemoryCandidate entries. valid checks only the selected entries against a source text.
 * json() with its default argument writes the same keys the constructor reads, so a draft can be
 * saved and restored.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kr.evberix.app.domain.newId
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

class MemoryDraftState(value: JSONObject = JSONObject()) {
    var projectId by mutableStateOf(value.optString("projectId"))
    var projectTitle by mutableStateOf(value.optString("projectTitle"))
    /**
     * A blank or missing clientId gets a fresh id from newId(), so ids stay fixed once the draft
     * has been written and read back. A missing kind becomes "issue", and due is empty when the
     * key is missing or JSON null.
     */
    val items: SnapshotStateList<MemoryCandidate> = mutableStateListOf<MemoryCandidate>().apply {
        addAll(
            memoryObjects(value.optJSONArray("items")).map { obj ->
                MemoryCandidate(
                    id = obj.optString("clientId").ifBlank { newId() },
                    kind = obj.optString("kind", "issue"),
                    text = obj.optString("text"),
                    quote = obj.optString("quote"),
                    due = if (obj.isNull("due")) "" else obj.optString("due"),
                    selected = obj.optBoolean("selected")
                )
            }
        )
    }

    /**
     * Both values are recomputed from items on each read rather than stored, so they never go
     * stale after edits.
     */
    val hasCommitment: Boolean get() = items.any { it.selected && it.kind == "commitment" }
    val selectedCount: Int get() = items.count { it.selected }

    // Every selected candidate needs text, a quote found in the source, and a due date only on commitments.
    fun valid(source: String): Boolean = items.filter { it.selected }.all { candidate ->
        candidate.text.isNotBlank() &&
            candidate.quote.length >= 4 &&
            source.contains(candidate.quote) &&
            (
                candidate.due.isBlank() ||
                    candidate.kind == "commitment" &&
                    runCatching { LocalDate.parse(candidate.due) }.isSuccess
                )
    }

    /**
     * With selectedOnly true, unselected candidates and the "selected" key are left out; reading
     * that output back gives all items unselected, since optBoolean then defaults to false.
     */
    fun json(selectedOnly: Boolean = false): JSONObject {
        val candidateArray = JSONArray()
        items.filter { !selectedOnly || it.selected }.forEach { candidate ->
            candidateArray.put(
                JSONObject()
                    .put("clientId", candidate.id)
                    .put("kind", candidate.kind)
                    .put("text", candidate.text)
                    .put("quote", candidate.quote)
                    .put("due", candidate.due)
                    .also { if (!selectedOnly) it.put("selected", candidate.selected) }
            )
        }
        return JSONObject()
            .put("projectId", projectId)
            .put("projectTitle", projectTitle)
            .put("items", candidateArray)
    }
}
