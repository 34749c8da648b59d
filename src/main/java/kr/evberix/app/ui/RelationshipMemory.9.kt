package kr.evberix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun ReviewContent(
    value: JSONObject,
    draft: MemoryDraftState,
    searchProjects: suspend (String) -> List<JSONObject>,
    sourceShown: MutableState<Boolean>,
    reviewed: MutableState<Boolean>,
    busy: Boolean,
) {
    // Delegates write through to the caller's MutableState, so ReviewActions reads the same review
    // flag.
    var isSourceShown by sourceShown
    var isReviewed by reviewed

    Column(
        Modifier.heightIn(max = 530.dp).verticalScroll(rememberScrollState()),
    ) {
        // optString yields an empty string when the key is absent, so getString below only runs
        // when a label exists.
        if (value.optString("personLabel").isNotBlank()) {
            Text(value.getString("personLabel"), color = accentInk)
        }
        TextButton({ isSourceShown = !isSourceShown }) { Text(if (isSourceShown) "원문 접기" else "원문 메모 보기") }
        if (isSourceShown) {
            Text(value.getString("sourceText"))
        }
        // Any edit to the draft requires the user to confirm the review again.
        MemoryDraftEditor(
            draft,
            value.getString("sourceText"),
            { isReviewed = false },
            searchProjects,
        )
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(isReviewed, { isReviewed = it }, enabled = !busy)
            Text("선택한 항목과 원문을 확인했어요.", Modifier.padding(top = 12.dp))
        }
    }
}
@Composable
private fun ReviewActions(
    busy: Boolean,
    draft: MemoryDraftState,
    value: JSONObject,
    save: (JSONObject) -> Unit,
    reviewed: MutableState<Boolean>,
) {
    val isReviewed by reviewed
    // Saving needs every gate at once: not busy, review confirmed, at least one item selected, and
    // a draft that is valid against the source text.
    val canSave = !busy &&
        isReviewed &&
        draft.selectedCount > 0 &&
        draft.valid(value.getString("sourceText"))
    // Keyed on save and draft, so the handler is rebuilt when either changes; enablement, not this
    // lambda, enforces the review gate.
    val onSave = remember(save, draft) {
        { saveReviewedDraft(save, draft) }
    }

    TextButton(
        onSave,
        enabled = canSave,
    ) { Text("모두 메모장에 저장") }
}
private fun saveReviewedDraft(
    save: (JSONObject) -> Unit,
    draft: MemoryDraftState,
) {
    save(draft.json(true))
}
