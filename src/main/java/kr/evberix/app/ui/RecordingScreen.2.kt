package kr.evberix.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kr.evberix.app.data.VoiceCaptureStore
import kr.evberix.app.domain.AppData
import org.json.JSONObject

@Composable
fun RecordingScreen(backHandler: Boolean, onBack: (() -> Unit)?, padding: PaddingValues, data: AppData, appViewModel: AppViewModel, ieumApi: IeumApi, store: VoiceCaptureStore, openPerson: ((String?) -> Unit)?, complete: (() -> Unit)?) {
    // remember keeps these values across recompositions only, not across configuration changes.
    var recording by remember { mutableStateOf(false) }
    var elapsed by remember { mutableLongStateOf(0L) }
    var processing by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var pending by remember { mutableStateOf<JSONObject?>(null) }
    var item by remember { mutableStateOf<JSONObject?>(null) }
    var activeId by remember { mutableStateOf("") }
    var attemptedStart by remember { mutableStateOf(false) }
    var person by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var task by remember { mutableStateOf("") }
    var due by remember { mutableStateOf("") }
    var memoryDraft by remember { mutableStateOf(MemoryDraftState(JSONObject())) }
    var warnings by remember { mutableStateOf("") }
    var showTranscript by remember { mutableStateOf(false) }
    var reviewed by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    var discard by remember { mutableStateOf(false) }
    var historyRevision by remember { mutableIntStateOf(0) }
}


// Stores the current field values as edits of the selected recording and clears the review flag.
private fun persistEdits(item: MutableState<JSONObject?>, store: VoiceCaptureStore, person: MutableState<String>, text: MutableState<String>, task: MutableState<String>, due: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, reviewed: MutableState<Boolean>) {
    item.value?.let { voice ->
        store.edit(voice.getString("id"), JSONObject().put("personId", person.value).put("text", text.value).put("task", task.value).put("due", due.value).put("memoryDraft", memoryDraft.value.json()))
    }
    // The review flag is cleared even with no recording selected, so any edit forces a new review.
    reviewed.value = false
}


// Loads a recording into the screen state, preferring saved edits over the prepared fields.
private fun apply(store: VoiceCaptureStore, data: AppData, activeId: MutableState<String>, item: MutableState<JSONObject?>, person: MutableState<String>, text: MutableState<String>, task: MutableState<String>, due: MutableState<String>, memoryDraft: MutableState<MemoryDraftState>, warnings: MutableState<String>, reviewed: MutableState<Boolean>, value: JSONObject) {
    activeId.value = value.getString("id")
    item.value = value
    val preparationFields = value.optJSONObject("preparation")?.optJSONObject("fields")
    val edits = store.edits(value.getString("id"))
    // org.json optString returns "" for a missing key, never null, so once edits exist each field
    // comes from them, even when empty; prepared fields are used only when there are no edits.
    person.value = edits?.optString("personId") ?: preparationFields?.voiceValue("personId") ?: ""
    // An id matching no known person is dropped so the selection never points at a missing entry.
    if (data.people.none { it.id == person.value }) person.value = ""
    // refinedText is the last fallback, for when neither edits nor prepared fields give a value.
    text.value = edits?.optString("text") ?: preparationFields?.voiceValue("text") ?: value.optJSONObject("preparation")?.optString("refinedText").orEmpty()
    task.value = edits?.optString("task") ?: preparationFields?.voiceValue("task").orEmpty()
    due.value = edits?.optString("due") ?: preparationFields?.voiceValue("due").orEmpty()
    memoryDraft.value = MemoryDraftState(edits?.optJSONObject("memoryDraft") ?: value.optJSONObject("preparation")?.optJSONObject("memoryDraft") ?: JSONObject())
    // Warnings become one line each; no warnings array gives "".
    warnings.value = value.optJSONObject("preparation")?.optJSONArray("warnings")?.let { array -> (0 until array.length()).joinToString("\n", transform = array::getString) }.orEmpty()
    // Loading a recording always requires a fresh review.
    reviewed.value = false
}
