package kr.evberix.app.ui

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.Person
import org.json.JSONObject

@Composable
fun RelationshipMemoryScreen(
    vm: IeumViewModel,
    data: AppData,
    personId: String,
    busy: Boolean,
    openPerson: (Person) -> Unit
) {
    // Starts in all-people mode when no person id is given, since there is no single person to
    // scope to.
    var allPeople by remember { mutableStateOf(personId.isBlank()) }
    var project by remember { mutableStateOf<JSONObject?>(null) }
    var chooseProject by remember { mutableStateOf(false) }
    var chooseNote by remember { mutableStateOf(false) }
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var cursor by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var preparing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var edit by remember { mutableStateOf<JSONObject?>(null) }
    var remove by remember { mutableStateOf<JSONObject?>(null) }
    var history by remember { mutableStateOf<List<JSONObject>?>(null) }
    var projectEdit by remember { mutableStateOf(false) }
    var revision by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    fun load(append: Boolean) {
        loadRelationships(scope, personId, vm, { loading = it }, { error = it }, allPeople, { project = it }, { cursor = it }, { rows = it }, append)
    }
    // Keyed on personId and allPeople only, so switching scope clears the project filter and the
    // paging cursor before reloading. A stale cursor would otherwise page into the previous scope.
    LaunchedEffect(personId, allPeople) {
        project = null
        cursor = ""
        load(false)
    }
    Page {
        PageTitle(
            "관계의 맥락을,\n오래 기억해요.",
            "프로젝트 · 이슈 · 결정 · 약속과 원문 근거"
        )
        Row(verticalAlignment = Alignment.Top) {
            Switch(checked = allPeople, onCheckedChange = { allPeople = it })
            Text("전체 인맥의 관계 기억", Modifier.padding(start = 8.dp, top = 12.dp))
        }
        TextButton(onClick = { chooseProject = true }) {
            // getString("title") throws if a chosen project has no title.
            Text(project?.let { "프로젝트 · ${it.getString("title")}" } ?: "프로젝트로 범위 좁히기")
        }
        if (project != null) {
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = { project = null }) { label() }
                TextButton(onClick = { projectEdit = true }) { label() }
            }
        }
        // Both actions are blocked while any load or preparation is running.
        TextButton(onClick = { revision += 1 }, enabled = !busy && !loading && !preparing) { label() }
        PrimaryButton("기록에서 관계 기억 만들기", enabled = !busy && !loading && !preparing) { chooseNote = true }
        if (loading || preparing) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text("관계 기억과 원문을 확인하고 있어요…", color = muted)
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        // Hidden while loading so the empty-state text does not flash before the first page
        // arrives.
        if (rows.isEmpty() && !loading) Text(
            "아직 확인해 저장한 관계 기억이 없어요. 음성 기록이나 메모에서 시작해 보세요.",
            Modifier.padding(vertical = 16.dp),
            color = muted
        )
        rows.forEach { row ->
            Panel(Modifier.padding(vertical = 8.dp)) {
                // A blank projectTitle falls back to the unassigned label.
                Text(
                    (row.optString("projectTitle").ifBlank { "프로젝트 미지정" }) + " · " + row.optString("kindLabel"),
                    color = accentInk
                )
                // getString throws JSONException if "text" is missing, unlike the optString reads
                // around it.
                Text(
                    row.getString("text"),
                    style = MaterialTheme.typography.titleSmall
                )
                // The due date and its separator appear only when due is non-blank.
                Text(
                    row.optString("statusLabel") + if (row.optString("due")
                            .isNotBlank()
                    ) " · " + row.optString("due") else "",
                    color = muted
                )
                // optBoolean yields false when the key is absent, so rows without the flag also
                // show the re-check warning.
                if (!row.optBoolean("sourceVerified")) Text(
                    "원문이 변경되어 다시 확인이 필요해요. 브리핑 근거에서는 제외합니다.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                // getString: a row without "quote" throws instead of rendering empty.
                Text(
                    "원문 근거 · " + row.getString("quote"),
                    color = muted,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "최근 확인 · " + row.optString("reason"),
                    color = muted,
                    style = MaterialTheme.typography.bodySmall
                )
                // optString returns "" for a missing personId, so the link appears only when a
                // loaded person's id matches.
                data.people.firstOrNull { it.id == row.optString("personId") }?.let { person ->
                    TextButton(onClick = { openPerson(person) }) {
                        Text("${person.name} · 인맥 보기")
                    }
                }
                FlowRow {
                    RowActions(
                        busy,
                        scope,
                        vm,
                        row,
                        {
                            loading = it
                        },
                        {
                            edit = it
                        },
                        {
                            error = it
                        },
                        {
                            history = it
                        }) {
                        remove = it
                    }
                }
            }
        }
        // The more button shows only while the last load left a non-blank cursor. It is disabled
        // during loading so one page is not requested twice.
        if (cursor.isNotBlank()) TextButton(
            onClick = { load(true) },
            enabled = !loading
        ) { label() }
    }
}
