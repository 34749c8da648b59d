/*
 * Two composable screens are built on IeumViewModel flows. LiveCardsScreen reads the view model's
 * data, live-card status JSON, busy flag and incoming card URL. It lets the user toggle card
 * sharing and send their link, preview a received card URL, save that card as a new or existing
 * person, list links, and show per-field change history. Its local URL, preview, selection,
 * loading and error state is kept in MutableState holders so loadLiveCard can write them.
 * PhoneUpdateSettings turns phone contact auto-update on only after a confirmation dialog and a
 * contacts permission grant, and asks for confirmation before removing managed entries.
 */
package kr.evberix.app.ui

import android.Manifest
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.Person
import org.json.JSONObject

@Composable
fun LiveCardsScreen(vm: IeumViewModel) {
    val data by vm.data.collectAsStateWithLifecycle()
    val status by vm.liveCards.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val incoming by vm.incomingCard.collectAsStateWithLifecycle()
    // The key is incoming, so when the view model's incomingCard changes the saved URL is reset to
    // that new value; otherwise it survives configuration changes.
    val urlState = rememberSaveable(incoming) { mutableStateOf(incoming) }
    var url by urlState
    // Preview, loading and error use plain remember and are lost on configuration change, while
    // url and selected are saveable; the holders themselves are kept because loadLiveCard takes
    // them as parameters.
    val previewState = remember { mutableStateOf<JSONObject?>(null) }
    var preview by previewState
    val selectedState = rememberSaveable { mutableStateOf("") }
    var selected by selectedState
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val errorState = remember { mutableStateOf("") }
    val error by errorState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadLiveCards() }
    Page {
        PageTitle("명함으로 이어지는 사이", "서로 연결 명함을 저장하면 1촌이 됩니다.")
        Spacer(Modifier.height(18.dp))
        Panel {
            Text("내 연결 명함", style = MaterialTheme.typography.titleMedium)
            Text("이름·소속·직책·전화·이메일만 공유해요. 메모·사진·관계망은 공유하지 않아요.", color = Muted)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Text("연결 명함 공유", modifier = Modifier.weight(1f))
                // The switch shows the server status, so it flips only after the view model
                // updates liveCards; it stays disabled until the user's own card has a name.
                Switch(status.optBoolean("sharing"), { vm.setCardSharing(it) }, enabled = !busy && data.card.name.isNotBlank())
            }
            if (data.card.name.isBlank()) Text("상단 ‘내 명함’에서 본인 정보를 먼저 저장해 주세요.", color=Muted)
            if (status.optBoolean("sharing")) {
                OutlinedButton({
                    // A sharing status is expected to carry a url; getString throws JSONException
                    // if the key is absent.
                    val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, status.getString("url")) }
                    context.startActivity(Intent.createChooser(intent, "연결 명함 공유"))
                }) { Text("연결 명함 링크 공유") }
                Text("공유를 끄면 새 연결과 내 명함의 변경 전달이 중단됩니다. 이미 저장된 명함과 이력은 남아요.", color=Muted, style=MaterialTheme.typography.bodySmall)
            }
        }
        Section("받은 명함 연결")
        // Editing the address drops the preview, so a save can't attach a token fetched for a
        // different URL.
        FormField(url, { url = it; preview = null }, "SAI X 연결 명함 주소")
        OutlinedButton(onClick = { scope.launch {
            // The loading check blocks double taps. A new preview starts with "save as new person"
            // selected.
            if (loading || url.isBlank()) return@launch
            loadLiveCard(vm, loadingState, errorState, urlState, previewState, selectedState)
        } }, enabled = !busy && !loading && url.isNotBlank()) { Text(if (loading) "명함 확인 중…" else "받은 명함 확인") }
        Text("연결 QR이 있는 명함은 홈의 명함 촬영으로도 읽을 수 있어요. 일반 종이 명함은 저장 후 상대방의 연결 명함을 받아 연결해 주세요.", color=Muted, style=MaterialTheme.typography.bodySmall)
        if (error.isNotBlank()) Text(error, color=MaterialTheme.colorScheme.error)
        preview?.let { p ->
            val f = p.getJSONObject("fields")
            Panel {
                Text(f.optString("name"), style = MaterialTheme.typography.titleLarge)
                // Only non-blank fields are shown, in fixed order, one per line; organization "A",
                // role "", phone "010" gives "A\n010".
                Text(listOf("organization","role","phone","email").map{f.optString(it)}.filter{it.isNotBlank()}.joinToString("\n"))
                // A blank selected id means "new person"; PersonPicker writes a person id into it.
                Row(verticalAlignment = Alignment.Top){ RadioButton(selected.isBlank(), { selected = "" }); Text("새 인맥으로 저장") }
                if (data.people.isNotEmpty()) PersonPicker(data.people, selected) { selected = it }
                Text("기존 인맥을 고르면 위 명함 정보로 해당 항목을 갱신해요. 개인 메모와 명함 사진은 유지합니다. 서로 저장한 뒤 변경 정보를 자동으로 받습니다.", color=Muted, style=MaterialTheme.typography.bodySmall)
                Button({
                    // Blank card fields keep the existing person's values
                    val old = data.people.firstOrNull { it.id == selected } ?: Person(name = "")
                    // The name always comes from the card, and getString throws if it is missing.
                    // For example, a card phone of "" with a stored "010-1" keeps "010-1". An id
                    // that matches nobody falls back to a fresh Person.
                    val person = old.copy(
                        name = f.getString("name"), organization = f.optString("organization").ifBlank { old.organization },
                        role = f.optString("role").ifBlank { old.role }, phone = f.optString("phone").ifBlank { old.phone }, email = f.optString("email").ifBlank { old.email }
                    )
                    // On success, clearing incomingCard changes urlState's key, so the field
                    // resets to empty, and reloading refreshes links and history to show the new
                    // connection.
                    vm.savePerson(person, liveToken = p.getString("liveToken"), liveVersion = p.getInt("liveVersion")) { preview = null; url = ""; vm.incomingCard.value = ""; vm.loadLiveCards() } }, enabled = !busy) { Text("1촌 연결 저장") }
            }
        }
        Section("연결된 명함")
        val links = status.optJSONArray("links")
        // optJSONArray gives null when the key is missing or not an array, so both null and empty
        // show the placeholder.
        if (links == null || links.length() == 0) Text("연결된 명함이 없어요.", color=Muted) else {
            for (index in 0 until links.length()) {
                // Links whose personId isn't in data.people still render, using a generic label.
                val l = links.getJSONObject(index); val person = data.people.firstOrNull { it.id == l.getString("personId") }
                // There are three states: not mutual (waiting for the peer), mutual and sharing
                // (auto-updates), and mutual but not sharing (the peer stopped). Disconnect is
                // keyed by peerId, not personId.
                Panel { Text(person?.name ?: "인맥", style = MaterialTheme.typography.titleMedium); Text(if (l.optBoolean("mutual")) (if (l.optBoolean("sharing")) "1촌 · 명함 변경 자동 반영" else "1촌 · 상대방 공유 중단") else "상대방이 내 연결 명함을 저장하면 1촌이 됩니다.", color=AccentInk); TextButton({ vm.disconnectCard(l.getString("peerId")) }, enabled = !busy) { Text("연결 해제") } }
            }
        }
        Section("명함 변경 기록")
        // LoadLiveCardsAction(vm) is passed directly as onClick, so it must be a () -> Unit.
        OutlinedButton(onClick = LoadLiveCardsAction(vm), enabled = !busy) { Text("변경 기록 새로고침") }
        Text("별도로 수정한 값은 덮어쓰지 않으며, 명함에서 지운 정보도 자동 삭제하지 않아요. 충돌 항목은 인맥 상세에서 확인해 수정할 수 있어요.", color=Muted, style=MaterialTheme.typography.bodySmall)
        val history = status.optJSONArray("history")
        // mapOf keeps insertion order, so changed fields always appear as name, organization,
        // role, phone, email.
        val labels = mapOf("name" to "이름", "organization" to "소속", "role" to "직책", "phone" to "전화", "email" to "이메일")
        if (history == null || history.length() == 0) Text("아직 변경 기록이 없어요.", color = Muted) else {
            for (index in 0 until history.length()) {
                val h = history.getJSONObject(index); val before = h.getJSONObject("before"); val after = h.getJSONObject("after")
                val result = h.getJSONObject("outcome")
                // Both applied and conflicts must exist in outcome, because getJSONArray throws
                // otherwise; they become plain lists of field names.
                val applied = result.getJSONArray("applied").let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                val conflicts = result.getJSONArray("conflicts").let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                Panel {
                    val hPerson = data.people.firstOrNull{it.id==h.getString("personId")}
                    Text((hPerson?.name ?: "저장했던 인맥") + " · v" + h.getInt("version"), style=MaterialTheme.typography.titleMedium)
                    Text(h.getString("createdAt"), color=Muted, style=MaterialTheme.typography.bodySmall)
                    // Only fields whose before and after strings differ are listed, and a missing
                    // field reads as "". A phone of "010-1" before and "" after shows "010-1 →
                    // 없음". Applied wins over conflict, and a field in neither list kept its stored
                    // value.
                    labels.forEach { (field, label) ->
                        if (before.optString(field) != after.optString(field)) {
                            val beforeText = before.optString(field).ifBlank { "없음" }
                            Text("$label · $beforeText → ${after.optString(field).ifBlank { "없음" }}")
                            Text(if (applied.contains(field)) "자동 반영됨" else if (conflicts.contains(field)) "직접 수정한 값 보호 · 확인 필요" else "저장된 값 유지", color=AccentInk, style=MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun PhoneUpdateSettings(vm: IeumViewModel) {
    val on by vm.phoneAutoUpdate.collectAsStateWithLifecycle()
    val status by vm.phoneStatus.collectAsStateWithLifecycle()
    val history by vm.phoneHistory.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    // The dialog and history flags use remember, so they reset on configuration change.
    var confirm by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    var restore by remember { mutableStateOf(false) }
    // Auto-update is enabled only if both READ and WRITE were granted; a missing map entry counts
    // as denied because the check uses == true.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it[Manifest.permission.READ_CONTACTS] == true && it[Manifest.permission.WRITE_CONTACTS] == true) vm.setPhoneAutoUpdate(true) else vm.error.value = "연락처 권한이 없어 자동 업데이트를 켜지 않았어요."
    }
    Section("휴대폰 연락처 보호")
    Panel {
        // Turning the switch on only opens the confirmation dialog, while turning it off applies
        // at once. The switch reflects the phoneAutoUpdate flow, so it stays off until the
        // permission callback enables it.
        Row(verticalAlignment = Alignment.Top) { Text("휴대폰 연락처 자동 업데이트", modifier=Modifier.weight(1f)); Switch(on, { if (it) confirm = true else vm.setPhoneAutoUpdate(false) }, enabled = !busy) }
        Text("기본 OFF · 켠 기기와 계정에만 적용", color=AccentInk, style=MaterialTheme.typography.bodySmall)
        Text("1촌 명함을 SAI X 관리 연락처로 추가·갱신합니다. 기존 Google·삼성·휴대폰 원본은 수정·삭제하지 않아요. 별도 연락처 항목이 생길 수 있어요.", color=Muted)
        Text("직접 수정한 관리 항목은 보호하고 변경 전후 값을 암호화해 기기에 보관해요. 백그라운드 반영은 운영체제 일정에 따라 지연될 수 있어요.", color=Muted, style=MaterialTheme.typography.bodySmall)
        Text(status, style=MaterialTheme.typography.bodySmall)
        TextButton({ showHistory = !showHistory }) { Text("전화번호 변경 기록 보기") }
        if (showHistory) Text(history.ifBlank { "아직 변경 기록이 없어요." }, style=MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { restore = true }, enabled = !busy) { Text("SAI X 관리 항목 제거") }
    }
    // The confirm button closes the dialog before launching the permission request; dismissing or
    // cancelling changes nothing.
    if (confirm) AlertDialog({ confirm = false }, { TextButton({ confirm = false; permission.launch(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) }) { Text("권한을 허용하고 시작") } }, dismissButton = { TextButton({ confirm = false }) { Text("취소") } }, title = { Text("휴대폰 연락처 자동 업데이트") }, text = { Text("1촌 연결이 생기면 정해진 명함 항목만 최신 값으로 관리해요.") })
    // restorePhoneContact runs only from the explicit confirm button; dismissing or cancelling
    // just closes the dialog.
    if (restore) AlertDialog({ restore = false }, { TextButton({ restore = false; vm.restorePhoneContact() }) { Text("제거 확인") } }, dismissButton = { TextButton({ restore = false }) { Text("취소") } }, title = { Text("SAI X가 추가한 항목 제거") }, text = { Text("관리하지 않는 기존 항목과 사용자가 직접 수정한 항목도 삭제하지 않습니다.") })
}
