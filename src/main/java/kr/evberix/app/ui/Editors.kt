/*
 * Three modal Compose dialogs for adding or editing a person, linking two people with a relation,
 * and recording an update about a person. Each dialog keeps its form values in saveable state, so
 * they survive recreation, and lets the user fill them by typing or by a voice button whose parsed
 * fields overwrite only the values it returns. Each one builds a domain object from the trimmed
 * values and passes it to its save callback. While busy is true, saving, cancelling and outside
 * dismissal are all blocked.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.Identity
import kr.evberix.app.domain.Person
import kr.evberix.app.domain.Relation
import kr.evberix.app.domain.RelationType
import kr.evberix.app.domain.Update
import kr.evberix.app.domain.newId
import kr.evberix.app.validateUrl
import org.json.JSONObject

/**
 * Builds the person from an existing record, a scanned-card prefill or a blank form, and gates
 * saving on a name, a usable URL and, when Identity.candidates finds matches, an explicit
 * confirmation.
 */
@Composable
fun PersonEditor(d: AppData, editId: String?, busy: Boolean, dismiss: () -> Unit, prefill: JSONObject? = null, save: (person: Person, photoBase64: String?, liveToken: String?, liveVersion: Int) -> Unit) {
    // The id is saved under the editId key, so a new person keeps the same id across recreation;
    // it is used only when no existing person is being edited.
    val draftId = rememberSaveable(editId) { newId() }
    // Tries the person with editId first, then the prefill's "fields" object, then a blank person.
    // Prefill values are clipped to the same limits as the form, and topics are split on commas
    // with blanks dropped, e.g. "AI, , 투자" becomes [AI, 투자].
    val initial = remember(editId) {
        d.people.firstOrNull { it.id == editId } ?: prefill?.optJSONObject("fields")?.let { f ->
            Person(id = draftId, name = (f.voiceValue("name") ?: "").take(80), organization = (f.voiceValue("organization") ?: "").take(120),
                role = (f.voiceValue("role") ?: "").take(120), phone = (f.voiceValue("phone") ?: "").take(50),
                email = (f.voiceValue("email") ?: "").take(150), context = (f.voiceValue("context") ?: "").take(300),
                topics = (f.voiceValue("topics") ?: "").split(',').map { it.trim() }.filter { it.isNotBlank() },
                socialUrl = (f.voiceValue("socialUrl") ?: "").take(1000))
        } ?: Person(id = draftId, name = "")
    }
    // Keyed on initial.id, so opening a different person resets every field to that person's
    // values.
    var name by rememberSaveable(initial.id) { mutableStateOf(initial.name) }
    var org by rememberSaveable(initial.id) { mutableStateOf(initial.organization) }
    var role by rememberSaveable(initial.id) { mutableStateOf(initial.role) }
    var phone by rememberSaveable(initial.id) { mutableStateOf(initial.phone) }
    var email by rememberSaveable(initial.id) { mutableStateOf(initial.email) }
    var context by rememberSaveable(initial.id) { mutableStateOf(initial.context) }
    // Topics are edited as one comma-separated string and split again when the person is built.
    var topics by rememberSaveable(initial.id) { mutableStateOf(initial.topics.joinToString(", ")) }
    var social by rememberSaveable(initial.id) { mutableStateOf(initial.socialUrl) }
    // Keyed on name, org, phone and email, so changing any of them clears the checkbox and the
    // user must confirm again for the new values.
    var confirmed by rememberSaveable(name, org, phone, email) { mutableStateOf(false) }
    // Rebuilt on every recomposition via copy, so the id and any fields not edited here come from
    // initial. Topics are also deduplicated after trimming, e.g. "a, b, a" gives [a, b].
    val person = initial.copy(name = name.trim(), organization = org.trim(), role = role.trim(), phone = phone.trim(),
        email = email.trim(), context = context.trim(), topics = topics.split(',').map { it.trim() }.filter { it.isNotBlank() }.distinct(),
        socialUrl = social.trim())
    // Recomputed against all people on each recomposition, so the duplicate warning follows every
    // keystroke.
    val candidates = Identity.candidates(person, d.people)
    // A blank URL is accepted; otherwise validateUrl must return without throwing.
    val validUrl = social.isBlank() || runCatching { validateUrl(social) }.isSuccess
    // Outside taps and back presses are ignored while busy; the cancel button is disabled instead.
    val closeEditor = { if (!busy) dismiss() }
    AlertDialog(closeEditor, {
        // The confirmation is required only while duplicate candidates exist; with none, a
        // non-blank name and an acceptable URL are enough.
        // The scanned photo and the live-card link of the prefill go along with the person; blank
        // values are passed as null.
        TextButton({ save(person, prefill?.optString("photoBase64")?.ifBlank { null }, prefill?.optString("liveToken")?.ifBlank { null }, prefill?.optInt("liveVersion") ?: 0) }, enabled = !busy && name.isNotBlank() && validUrl && (candidates.isEmpty() || confirmed)) { Text("저장") }
    }, dismissButton = { TextButton(dismiss, enabled = !busy) { Text("취소") } }, title = {
        Text(if (editId == null) "인물 추가" else "인물 수정")
    }, text = {
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(11.dp)) {
            if (prefill != null) {
                // A non-blank liveToken is the same value that save receives, so the notice
                // appears exactly when a link token will be sent.
                if (prefill.optString("liveToken").isNotBlank()) Text("연결 명함입니다. 저장하면 연결을 요청하며, 서로 저장한 후 변경된 명함 정보를 받습니다.", color = AccentInk)
                Text("명함에서 읽은 내용입니다. 정확한지 확인한 뒤 저장해 주세요.", style = MaterialTheme.typography.bodySmall, color = AccentInk)
                // Each warning string from the prefill is shown on its own line in the error
                // color.
                prefill.optJSONArray("warnings")?.let { warnings -> repeat(warnings.length()) { Text(warnings.getString(it), color = MaterialTheme.colorScheme.error) } }
                // Plain remember, so the raw text starts collapsed and collapses again after
                // recreation.
                var showOriginal by remember { mutableStateOf(false) }
                TextButton({ showOriginal = !showOriginal }) { Text(if (showOriginal) "추출 원문 접기" else "추출 원문 확인") }
                if (showOriginal) Text(prefill.optString("rawText"), style = MaterialTheme.typography.bodySmall)
            }
            // Only fields the voice result contains are overwritten, with the same length limits
            // as the form. Topics are stored as the raw string and split only when the person is
            // built.
            VoiceInputButton("인물 정보를 한 번에 말하기", "person") { fields ->
                fields.voiceValue("name")?.let { name = it.take(80) }
                fields.voiceValue("organization")?.let { org = it.take(120) }
                fields.voiceValue("role")?.let { role = it.take(120) }
                fields.voiceValue("phone")?.let { phone = it.take(50) }
                fields.voiceValue("email")?.let { email = it.take(150) }
                fields.voiceValue("context")?.let { context = it.take(300) }
                fields.voiceValue("topics")?.let { topics = it.take(300) }
                fields.voiceValue("socialUrl")?.let { social = it.take(1000) }
            }
            // Each setter clips input to its limit, so pasted text longer than the limit is cut
            // off.
            FormField(name, { name = it.take(80) }, "이름 · 필수")
            FormField(org, { org = it.take(120) }, "소속")
            FormField(role, { role = it.take(120) }, "직책")
            FormField(phone, { phone = it.take(50) }, "전화번호")
            FormField(email, { email = it.take(150) }, "이메일")
            FormField(context, { context = it.take(300) }, "구별 메모 · 소개자, 만남 등")
            FormField(topics, { topics = it.take(300) }, "관심사 · 쉼표로 구분")
            FormField(social, { social = it.take(1000) }, "SNS 프로필 · HTTPS 주소")
            // Shown only for a non-blank URL that validateUrl rejects, which is the same case that
            // disables saving.
            if (!validUrl) Text("https://로 시작하는 주소를 확인해 주세요.", color = MaterialTheme.colorScheme.error)
            // Lists each candidate and requires the checkbox before saving.
            if (candidates.isNotEmpty()) {
                Text("기존 인물과 일치하는 정보가 있어요.", color = AccentInk)
                candidates.forEach { item -> Text("${item.name} · ${item.organization} · ${item.context}", style = MaterialTheme.typography.bodySmall) }
                Text("이름이나 연락처가 같아도 자동으로 합치지 않아요. 동일인이라면 취소 후 기존 인물을 수정해 주세요.", style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(confirmed, { confirmed = it }); Text("다른 사람임을 확인했어요.", style = MaterialTheme.typography.bodySmall) }
            }
        }
    })
}

/**
 * Builds a directed relation between two chosen people. Saving needs two different non-blank ids
 * and non-blank evidence.
 */
@Composable
fun RelationEditor(d: AppData, busy: Boolean, dismiss: () -> Unit, save: (Relation) -> Unit) {
    // from and to hold person ids and stay empty until a person is picked or spoken.
    var from by rememberSaveable { mutableStateOf("") }
    var to by rememberSaveable { mutableStateOf("") }
    var relType by rememberSaveable { mutableStateOf(RelationType.INTRODUCED) }
    var evidence by rememberSaveable { mutableStateOf("") }
    AlertDialog({ if (!busy) dismiss() }, {
        // date is today's local date in ISO form, e.g. 2024-03-05, not a date the user
        // picks.
        TextButton(
            { save(Relation(fromId = from, toId = to, type = relType, evidence = evidence.trim(), date = LocalDate.now().toString())) },
            enabled = !busy && from.isNotBlank() && to.isNotBlank() && from != to && evidence.isNotBlank()
        ) { Text("연결 저장") }
    }, dismissButton = { TextButton(dismiss, enabled = !busy) { Text("취소") } }, title = { Text("관계 연결") },
    text = {
        Column(Modifier.heightIn(max = 430.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("첫 번째 인물 → 두 번째 인물 방향으로 연결해요. 소개 관계는 첫 번째 인물이 소개자예요.")
            // Spoken ids are assigned as given and are not checked against d.people here. A spoken
            // type must equal an enum name exactly, or relType stays unchanged.
            VoiceInputButton("관계와 근거를 한 번에 말하기", "relation") { fields ->
                fields.voiceValue("fromId")?.let { from = it }
                fields.voiceValue("toId")?.let { to = it }
                fields.voiceValue("type")?.let { type -> RelationType.entries.firstOrNull { it.name == type }?.let { relType = it } }
                fields.voiceValue("evidence")?.let { evidence = it.take(1000) }
            }
            PersonPicker(d.people, from) { from = it }
            PersonPicker(d.people, to) { to = it }
            // Shows one radio button per RelationType entry, with the selected one matching
            // relType.
            RelationType.entries.forEach { type -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(relType == type, { relType = type }); Text(type.label) } }
            FormField(evidence, { evidence = it.take(1000) }, "관계를 알게 된 경위 · 필수", false)
            // Shown only when both ids are set and equal. The save button is disabled in the same
            // case.
            if (from.isNotBlank() && from == to) Text("서로 다른 인물을 선택해 주세요.", color = MaterialTheme.colorScheme.error)
        }
    })
}

/**
 * Records an update about one person with a summary, an optional source link and an optional
 * new-organization suggestion.
 */
@Composable
fun UpdateEditor(d: AppData, initialId: String?, busy: Boolean, dismiss: () -> Unit, save: (Update) -> Unit) {
    // The rememberSaveable has no key, so a later change to initialId does not replace a person
    // already chosen in this dialog.
    var personId by rememberSaveable { mutableStateOf(initialId ?: "") }
    var summary by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    var org by rememberSaveable { mutableStateOf("") }
    // Uses the same rule as the person editor: blank is allowed, otherwise validateUrl must not
    // throw.
    val validUrl = url.isBlank() || runCatching { validateUrl(url) }.isSuccess
    AlertDialog({ if (!busy) dismiss() }, {
        // publishedAt is today's local date; an empty proposedOrganization means no organization
        // change was suggested.
        TextButton({ save(Update(personId = personId, summary = summary.trim(), sourceUrl = url.trim(), publishedAt = LocalDate.now().toString(), proposedOrganization = org.trim())) },
            enabled = !busy && personId.isNotBlank() && summary.isNotBlank() && validUrl) { Text("업데이트 저장") }
    }, dismissButton = { TextButton(dismiss, enabled = !busy) { Text("취소") } }, title = { Text("업데이트 추가") },
    text = {
        Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // As in the other dialogs, only the returned fields are overwritten. A spoken personId
            // is taken as given.
            VoiceInputButton("근황을 한 번에 말하기", "update") { fields ->
                fields.voiceValue("personId")?.let { personId = it }
                fields.voiceValue("summary")?.let { summary = it.take(4000) }
                fields.voiceValue("sourceUrl")?.let { url = it.take(1000) }
                fields.voiceValue("proposedOrganization")?.let { org = it.take(120) }
            }
            PersonPicker(d.people, personId) { personId = it }
            FormField(summary, { summary = it.take(4000) }, "알게 된 근황 · 필수", false)
            // The URL check above disables saving for a non-blank link that validateUrl rejects.
            FormField(url, { url = it.take(1000) }, "원문 링크 · HTTPS, 선택 사항")
            // Passed on as proposedOrganization after trimming; the dialog never changes the
            // person's organization itself.
            FormField(org, { org = it.take(120) }, "새 소속 후보 · 선택 사항")
            Text("소속은 검토함에서 확인한 뒤 반영해요. 게시물의 타인 언급이나 재공유를 본인의 소식으로 확정하지 않도록 확인해 주세요.", color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    })
}
