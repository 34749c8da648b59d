package kr.evberix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Body of the recording history dialog: the transcribed records, a loading bar,
// the last error with a retry button and a button for the next page.
@Composable
private fun RecordingHistoryList(
    scope: CoroutineScope,
    request: suspend (String, String, JSONObject?) -> JSONObject,
    rows: MutableState<List<JSONObject>>,
    loading: MutableState<Boolean>,
    open: (JSONObject) -> Unit,
    error: MutableState<String>,
    cursor: MutableState<String>
) {
    Column(
        modifier = Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState())
    ) {
        // The empty message waits until loading ends, so a first load shows only the progress bar
        // instead of briefly claiming there are no records.
        if (rows.value.isEmpty() && !loading.value) {
            Text("아직 전사한 음성 기록이 없어요.")
        }
        for (r in rows.value) {
            // Rows share the loading flag with paging, so only one request can run at a time.
            val enabled = !loading.value
            TextButton(
                onClick = {
                    // Fetches the full record before opening it
                    scope.launch {
                        loading.value = true
                        error.value = ""
                        try {
                            open(request("GET", "/recordings/" + r.optString("id"), null))
                        } catch (e: Exception) {
                            // An exception with no message leaves the error blank, and the blank
                            // check below then shows neither the message nor the retry button.
                            error.value = e.message.orEmpty()
                        } finally {
                            loading.value = false
                        }
                    }
                },
                enabled = enabled
            ) {
                Column {
                    val formatted = try {
                        Instant.parse(r.getString("createdAt")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    } catch (e: Throwable) {
                        // If createdAt is not an ISO instant, the first 16 raw characters are
                        // shown, the length of "yyyy-MM-dd HH:mm". A missing createdAt shows an
                        // empty line.
                        r.optString("createdAt").take(16)
                    }
                    Text(formatted)
                    // Any status other than "saved", including a missing one, is shown as a draft.
                    Text(if (r.optString("status") == "saved") "인맥에 연결됨" else "연결 전 초안", color = AccentInk)
                    Text(r.optString("preview"), color = Ink, maxLines = 3)
                }
            }
        }
        if (loading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (!error.value.isBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { loadRecordingHistory(scope, request, loading, error, cursor, rows, false) }) { Text("다시 시도") }
        }
        // A blank cursor means there is no further page.
        if (!cursor.value.isBlank()) {
            val enabled = !loading.value
            TextButton(
                onClick = { loadRecordingHistory(scope, request, loading, error, cursor, rows, true) },
                enabled = enabled
            ) { Text("더 보기") }
        }
    }
}
