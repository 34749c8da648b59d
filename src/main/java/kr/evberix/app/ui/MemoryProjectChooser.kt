/*
 * Shows a dialog for searching projects by name and picking one. Each text change restarts a
 * delayed call to the supplied search, whose JSON results become buttons that pass the chosen
 * object to select. A failed search shows its message above the list, and both dismissing and the
 * close button call dismiss.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
internal fun MemoryProjectChooser(
    search: suspend (String) -> List<JSONObject>,
    dismiss: () -> Unit,
    select: (JSONObject) -> Unit,
) {
    var queryText by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<JSONObject>()) }
    var errorText by remember { mutableStateOf("") }
    // Debounce the search while the user is typing
    LaunchedEffect(queryText) {
        // The effect is keyed on queryText, so each keystroke cancels this wait, and search runs
        // only after 250 ms with no change, including once for the empty query at start.
        delay(250)
        try {
            results = search(queryText)
            errorText = ""
        } catch (cause: CancellationException) {
            // Rethrown so cancellation from a newer keystroke ends the coroutine instead of being
            // shown as an error.
            throw cause
        } catch (cause: java.lang.Exception) {
            // Results keep their previous list on failure. A null message becomes empty, which the
            // blank check below hides.
            errorText = cause.message ?: ""
        }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(dismiss) { Text("닫기") } },
        title = { Text("프로젝트 선택") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 470.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Input is cut to 120 characters before it reaches queryText and the search.
                FormField(queryText, { queryText = it.take(120) }, "프로젝트명 검색")
                if (!errorText.isBlank()) Text(errorText, color = MaterialTheme.colorScheme.error)
                results.forEach {
                    TextButton({ select(it) }) {
                        Text(
                            it.getString("title") + " · " + when (it.optString("status")) {
                                "completed" -> "완료"
                                "paused" -> "보류"
                                else -> "진행 중"
                            },
                        )
                    }
                }
                // Also shown before the first search finishes.
                if (results.isEmpty()) Text("일치하는 프로젝트가 없어요. 새 이름을 입력해 저장할 수 있어요.", color = Muted)
            }
        },
    )
}
