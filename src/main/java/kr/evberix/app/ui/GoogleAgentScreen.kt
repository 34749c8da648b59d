/*
 * Jetpack Compose screen for connecting a Google account, starting imports of related mail and
 * calendar items into person records, and reviewing past import jobs. It collects four view-model
 * flows as lifecycle-aware state and reads the Google state as JSON through opt lookups, so a
 * missing key falls back to false, an empty string or null instead of throwing. User actions go
 * back to the view model through connectGoogle, runGoogle, setGoogleAuto and disconnectGoogle.
 * When the view model publishes an authorization URL, an effect opens it once in the browser and
 * then clears it, while a lifecycle-bound poll keeps the state current.
 */
package kr.evberix.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.compose.runtime.LaunchedEffect
import java.net.URI
import kr.evberix.app.IeumViewModel

@Composable
fun GoogleAgentScreen(vm: IeumViewModel, open: (String) -> Unit) {
    val state by vm.data.collectAsStateWithLifecycle()
    val google by vm.googleState.collectAsStateWithLifecycle()
    val authUrl by vm.googleAuthUrl.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Scope choices, consent and the day range use rememberSaveable so they survive rotation and
    // process recreation; the two dialog flags use plain remember, so an open dialog does not
    // reappear after recreation.
    var gmail by rememberSaveable { mutableStateOf(true) }
    var calendar by rememberSaveable { mutableStateOf(true) }
    var approve by rememberSaveable { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    var confirmDisconnect by remember { mutableStateOf(false) }
    // Only the chips in the import section change this, so it is always 7 or 30 when passed to
    // runGoogle.
    var days by rememberSaveable { mutableIntStateOf(7) }
    // Reloads the Google state every time the screen returns to STARTED, so the status refreshes
    // after coming back from the browser sign-in, and then every 15 s while it stays started, so
    // the job list follows a running import.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { pollGoogleAgent(vm) }
    }
    // Keyed on authUrl, so the effect restarts for each new value; the null written in the finally
    // block restarts it too, and that run returns at once.
    LaunchedEffect(authUrl) {
        val url = authUrl ?: return@LaunchedEffect
        try {
            val uri = URI(url)
            // Only open Google's own sign-in page in the browser
            require(uri.scheme == "https" && uri.host == "accounts.google.com" && uri.userInfo == null)
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            vm.error.value = "Google 승인 화면을 열지 못했어요. 브라우저를 확인해 주세요."
        } finally { vm.googleAuthUrl.value = null }
    }
    Page {
        PageTitle("흩어진 대화를,\n인연의 기록으로.", "Google 자료에서 관련된 인맥 기록을 찾습니다.")
        Spacer(Modifier.height(20.dp))
        // The connection at a glance, from the state loaded above.
        Panel {
            Text(if (google.optBoolean("connected")) "Google 계정 연결됨" else "Google 계정 연결 전", style = MaterialTheme.typography.titleMedium)
            Text("저장한 인맥 ${state.people.size}명과 관련된 메일·일정을 찾아요.", color = Muted)
        }
        // Without the configured flag the scope checkboxes still show, but the connect button
        // stays disabled and a notice explains that the connection is not ready yet.
        if (!google.optBoolean("connected")) {
            Section("Google 계정 연결")
            if (!google.optBoolean("configured")) Text("Google 연결을 준비 중이에요. 준비가 완료되면 여기서 계정을 연결할 수 있어요.", color = Muted)
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(gmail, { gmail = it }, enabled = !busy); Text("Google 메일 읽기") }
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(calendar, { calendar = it }, enabled = !busy); Text("기본 Google 캘린더 일정 읽기") }
            Row(verticalAlignment = Alignment.Top) { Checkbox(approve, { approve = it }, enabled = !busy); Text("선택한 Google 항목 중 홈 브리핑·질문 또는 기존 인맥과 관련된 메일·일정 내용 일부를 OpenAI로 분석해 대화에 답변하고, 기록 가져오기 실행 시 출처와 함께 인맥 기록에 추가하는 데 동의해요.", Modifier.weight(1f).padding(top = 10.dp), style = MaterialTheme.typography.bodySmall) }
            // Scopes are added in a fixed order, so both boxes checked gives ["gmail", "calendar"]
            // and only the second gives ["calendar"]; the button also needs consent, at least one
            // scope, a configured service and no call in progress.
            Button({ vm.connectGoogle(buildList { if (gmail) add("gmail"); if (calendar) add("calendar") }, approve) }, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp), enabled = !busy && google.optBoolean("configured") && approve && (gmail || calendar)) { Text("Google 계정 연결하기") }
        } else {
            Section("연동 계정"); Text(google.optString("accountEmail"), color = AccentInk)
            // Each provider other than "gmail" is labelled as the default calendar, and a missing
            // providers array yields an empty line.
            Text(google.optJSONArray("providers")?.let { p -> (0 until p.length()).joinToString(" · ") { if (p.getString(it) == "gmail") "Google 메일" else "기본 캘린더" } }.orEmpty(), color = Muted)
            Text("자동 기록은 이메일이 일치하는 기존 인맥만 대상으로 합니다. 대화의 일정·업무 검색은 인맥에 연결되지 않은 관련 메일과 개인 일정도 읽어 답변합니다.", color = Muted, style = MaterialTheme.typography.bodySmall)
            // Re-approval reuses the providers already stored in the state and passes consent as
            // true, because the user agreed when first connecting.
            if (google.optString("status") == "reauthorize") { Text("Google 계정 승인이 만료되었어요. 다시 승인해 주세요.", color = MaterialTheme.colorScheme.error); OutlinedButton({ val p=google.getJSONArray("providers"); vm.connectGoogle((0 until p.length()).map{p.getString(it)}, true) }, enabled = !busy) { Text("Google 계정 다시 승인하기") } }
            Section("기록 가져오기")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf(7,30).forEach { FilterChip(days==it, { days=it }, label = { Text("최근 ${it}일") }) } }
            Text("메일은 선택한 과거 기간, 일정은 과거 기간과 앞으로 30일을 확인해요. 한 번에 항목별 20개 원문을 조회하고 다음 실행에서 이어서 확인합니다.", color = Muted, style = MaterialTheme.typography.bodySmall)
            // True when any job is queued or running; a missing jobs array makes the let return
            // null, and null == true is false.
            val running = google.optJSONArray("jobs")?.let { jobs -> (0 until jobs.length()).any { jobs.getJSONObject(it).optString("status") in setOf("queued","running") } } == true
            // This button only opens the confirmation dialog below, while the "run now" button
            // under the switch calls runGoogle directly without asking.
            Button({ confirm = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp), enabled = !busy && !running) { Text(if (running) "에이전트가 기록을 확인하고 있어요…" else "AI로 관련 기록 가져오기") }
            // The switch shows the autoEnabled value from the loaded state, so a toggle appears
            // only after the view model updates googleState.
            Row(verticalAlignment = Alignment.CenterVertically) { Text("자동 기록 · 6시간마다", Modifier.weight(1f)); Switch(google.optBoolean("autoEnabled"), { vm.setGoogleAuto(it) }, enabled = !busy) }
            Text("기본 OFF · 켜면 앱을 닫아도 승인한 Google 자료에서 관련 기록을 찾아 추가합니다.", color = Muted, style = MaterialTheme.typography.bodySmall)
            OutlinedButton({ vm.runGoogle(days) }, enabled = !busy) { Text("지금 자동 탐색 실행") }
            // Counts are shown only once a job's result says finished, and an unknown status falls
            // through to the "needs checking" label; any non-blank error string is shown in the
            // error colour under that job.
            google.optJSONArray("jobs")?.let { jobs -> if (jobs.length()>0) { Section("에이전트 실행 기록"); repeat(jobs.length()) { i -> val j=jobs.getJSONObject(i); val r=j.optJSONObject("result"); Panel { Text(when(j.optString("status")){ "queued"->"실행 대기"; "running"->"관련 원문 확인·기록 중"; "done"->"기록 완료"; "cancelled"->"실행 중단"; else->"확인 필요" }, style = MaterialTheme.typography.titleMedium); Text(j.optString("createdAt"), color = Muted, style = MaterialTheme.typography.bodySmall); if(r!=null && r.optBoolean("finished")) { Text("조회 ${r.optInt("scanned")}건 · 기록 ${r.optInt("recorded")}건 · 제외 ${r.optInt("skipped")}건"); if(r.optInt("ambiguous")>0) Text("이메일이 중복된 연결 후보 ${r.optInt("ambiguous")}건은 자동 연결하지 않았어요.", color = Muted); if(r.optBoolean("hasMore")) Text("추가 원문이 있어요. 다음 실행에서 이어서 확인해요.", color = AccentInk) }; j.optString("error").takeIf{it.isNotBlank()}?.let{Text(it, color = MaterialTheme.colorScheme.error)} } } } }
            TextButton({ confirmDisconnect=true }, enabled = !busy) { Text("연결 해제하기") }
        }
        // Records are listed whether or not the account is still connected; a personId that
        // matches no saved person gets a generic name, and tapping the link passes sourceUrl to
        // the caller's open handler.
        google.optJSONArray("records")?.let { rs -> if (rs.length()>0) { Section("최근 추가된 기록"); repeat(rs.length()) { i -> val r=rs.getJSONObject(i); val person=state.people.firstOrNull{it.id==r.getString("personId")}; Panel { Text(person?.name ?: "저장했던 인맥", style = MaterialTheme.typography.titleMedium); Text(r.optString("title")); Text(r.optString("date"), color = Muted, style = MaterialTheme.typography.bodySmall); TextButton({ open(r.getString("sourceUrl")) }) { Text("원문 보기에서 확인하기 →") } } } } }
    }
    // Dismissing by tapping outside or by cancel only closes the dialog; confirming closes it and
    // starts a run over the currently selected day range.
    if (confirm) AlertDialog({confirm=false}, confirmButton={TextButton({confirm=false; vm.runGoogle(days)}){Text("확인")}}, dismissButton={TextButton({confirm=false}){Text("취소")}}, title={Text("관련 기록을 가져올까요?")}, text={Text("승인한 Google 자료에서 관련 메일·일정을 확인해 인맥 기록에 추가합니다.")})
    // Disconnecting happens only after this second confirmation, through disconnectGoogle.
    if (confirmDisconnect) AlertDialog({confirmDisconnect=false}, confirmButton={TextButton({confirmDisconnect=false; vm.disconnectGoogle()}){Text("연결 해제")}}, dismissButton={TextButton({confirmDisconnect=false}){Text("취소")}}, title={Text("Google 연결을 해제할까요?")}, text={Text("연결을 해제하면 Google 자료를 더 이상 읽지 않아요.")})
}
