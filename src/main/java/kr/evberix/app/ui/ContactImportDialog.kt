/*
 * Asks for permission to read contacts, reads the phone's contacts off the main thread once it is
 * granted, and lets the user tick contacts, settle the ones under review, pick fields and set the
 * overwrite flag. All choices live in state remembered inside the dialog. Each recomposition
 * filters the ticked rows and reruns ContactImport.plan on them, so the counts and review rows
 * follow every tap. The dialog writes nothing itself: confirming hands its state to onImport, and
 * the caller's busy flag disables confirming while work runs.
 */
package kr.evberix.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.evberix.app.data.PhoneContacts
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.ContactField
import kr.evberix.app.domain.ContactImport
import kr.evberix.app.domain.DeviceContact

/**
 * Imports chosen phone contacts. Each chosen contact goes through ContactImport's plan: those it
 * needs reviewed show the reason and their candidates, and choosing a person or "new" settles
 * them. onImport gets the chosen contacts, the choices by contact key, the fields and whether
 * existing values are overwritten.
 */
@Composable
fun ContactImportDialog(
    appData: AppData,
    busy: Boolean,
    onDismiss: () -> Unit,
    onImport: (List<DeviceContact>, Map<String, String>, Set<ContactField>, Boolean) -> Unit,
) {
    val context = LocalContext.current
    // The starting value comes from a live permission check, so a user who granted it earlier is
    // not asked again.
    var granted by remember { mutableStateOf(context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) }
    // The launcher's result updates granted, which restarts the produceState below.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // This runs once when the dialog enters composition. After a denial, the button in the
    // !granted branch is the only way to ask again.
    LaunchedEffect(Unit) { if (!granted) permission.launch(Manifest.permission.READ_CONTACTS) }
    // Null while the contacts are being read.
    val contacts by produceState<List<DeviceContact>?>(null, granted) {
        // produceState restarts whenever granted changes. While it is false the value stays null,
        // but the !granted branch is checked first, so the spinner is not shown. The read runs on
        // Dispatchers.IO.
        if (granted) value = withContext(Dispatchers.IO) { PhoneContacts(context).read() }
    }
    // Holds the keys of ticked contacts. Because it is a set, ticking the same key twice adds
    // nothing.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // Maps a contact key to the chosen person id or ContactImport.NEW. Unticking a contact leaves
    // its entry in place, so ticking it again restores the choice.
    var choices by remember { mutableStateOf(mapOf<String, String>()) }
    // Every field starts selected.
    var fields by remember { mutableStateOf(ContactField.entries.toSet()) }
    var overwrite by remember { mutableStateOf(false) }
    // This is empty while loading, so the filter and plan below run on an empty list.
    val rows = contacts.orEmpty()
    val chosen = rows.filter { it.key in selected }
    // The index is rebuilt only when the people list changes, not on every tap. Both plan and the
    // candidate buttons below use it.
    val index = remember(appData.people) { ContactImport.Index(appData.people) }
    // The plan is recomputed on every recomposition from the ticked contacts and the current
    // choices, so a choice made below shows in the counts at once.
    val plan = ContactImport.plan(appData.people, chosen, choices, index)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("휴대폰 연락처 가져오기") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Order matters here: permission first, then loading (contacts still null), then
                // an empty list.
                when {
                    !granted -> {
                        Text("연락처 권한을 허용해야 휴대폰 연락처를 읽을 수 있어요. 허용 전에는 아무것도 읽지 않아요.", color = Muted)
                        TextButton({ permission.launch(Manifest.permission.READ_CONTACTS) }) { Text("연락처 권한 허용하기") }
                    }
                    contacts == null -> CircularProgressIndicator()
                    rows.isEmpty() -> Text("가져올 연락처가 없어요.", color = Muted)
                    else -> {
                        Text("${chosen.size}명 선택 · 가져올 준비 ${plan.ready.size}명 · 확인 필요 ${plan.reviewReasons.size}명", color = Muted)
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                            // Rows are keyed by contact key. The content-type function returns
                            // null for every item, so all rows share one type.
                            items(
                                rows.size,
                                ContactImportKeyAt({ (it as DeviceContact).key }, rows),
                                ContactImportContentTypeAt(ContactImportNullKey, rows),
                            ) { i ->
                                val contact = rows[i]
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Adds this contact's key or removes it, depending on the
                                    // checkbox's new value.
                                    Checkbox(contact.key in selected, { on -> selected = if (on) selected + contact.key else selected - contact.key })
                                    // Blank parts are dropped, so a contact with only a name shows
                                    // no separators.
                                    Text(listOf(contact.name, contact.phone, contact.organization).filter { it.isNotBlank() }.joinToString(" · "))
                                }
                                // A contact to review offers its candidates and "new" as targets.
                                plan.reviewReasons[contact.key]?.let { reason ->
                                    Column(Modifier.padding(start = 48.dp)) {
                                        Text(reason, color = AccentInk, style = MaterialTheme.typography.bodySmall)
                                        // The candidates come from matching this contact against
                                        // the index again, not from the plan.
                                        index.match(contact).candidates.forEach { person ->
                                            TextButton({ choices = choices + (contact.key to person.id) }) {
                                                // The check mark marks the person currently chosen.
                                                // Picking another replaces the entry, since the map
                                                // keeps one value per key.
                                                Text((if (choices[contact.key] == person.id) "✓  " else "") + listOf(person.name, person.organization).filter { it.isNotBlank() }.joinToString(" · "))
                                            }
                                        }
                                        // Choosing "new" replaces any person chosen earlier for
                                        // this contact.
                                        TextButton({ choices = choices + (contact.key to ContactImport.NEW) }) { Text("새 인맥으로 추가") }
                                    }
                                }
                            }
                        }
                        Text("가져올 항목", Modifier.padding(top = 10.dp), style = MaterialTheme.typography.titleSmall)
                        ContactField.entries.forEach { field ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Unticking every field disables the confirm button.
                                Checkbox(field in fields, { on -> fields = if (on) fields + field else fields - field })
                                Text(field.label)
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // This is off by default, so existing values are kept unless the user
                            // opts in.
                            Checkbox(overwrite, { overwrite = it })
                            Text("이미 있는 값도 연락처 값으로 바꾸기")
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton({ onImport(chosen, choices, fields, overwrite) }, enabled = !busy && plan.ready.isNotEmpty() && fields.isNotEmpty()) { Text("가져오기") }
        },
        dismissButton = { TextButton(onDismiss) { Text("취소") } },
    )
}
