/*
 * Each helper stores an edited copy of the candidate at its index in the draft's items, then calls
 * the change callback, so the callback runs only after the list holds the new value.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState

// Reads and writes the flag that tells whether the memory draft editor is in choose mode.
private fun readChooseFlag(choose: MutableState<Boolean>): Boolean = choose.value
private fun writeChooseFlag(choose: MutableState<Boolean>, value: Boolean) { choose.value = value }

private fun updateChecked(
    state: MemoryDraftState,
    index: Int,
    item: MemoryCandidate,
    changed: () -> Unit,
    value: Boolean
) {
    state.items[index] = item.copy(selected = value)
    changed()
}

private fun updateKind(
    state: MemoryDraftState,
    index: Int,
    item: MemoryCandidate,
    kind: String,
    changed: () -> Unit
) {
    // Any kind other than "commitment" clears due to an empty string, so switching away and back
    // does not restore the old date.
    state.items[index] = item.copy(
        kind = kind,
        due = if (kind == "commitment") item.due else ""
    )
    changed()
}

private fun updateText(
    state: MemoryDraftState,
    index: Int,
    item: MemoryCandidate,
    changed: () -> Unit,
    value: String
) {
    // A 1,500-character value is cut to 1,000 for a commitment but kept whole for other kinds.
    val limit = if (item.kind == "commitment") 1_000 else 2_000
    state.items[index] = item.copy(text = value.take(limit))
    changed()
}

private fun updateQuote(
    state: MemoryDraftState,
    index: Int,
    item: MemoryCandidate,
    changed: () -> Unit,
    value: String
) {
    state.items[index] = item.copy(quote = value.take(1_200))
    changed()
}

private fun updateDue(
    state: MemoryDraftState,
    index: Int,
    item: MemoryCandidate,
    changed: () -> Unit,
    value: String
) {
    // Input longer than ten characters keeps only its first ten.
    state.items[index] = item.copy(due = value.take(10))
    changed()
}
