/*
 * Shows an editable card form whose fields are filled from a prefill JSON payload, and saves them
 * through the caller's save callback. The LaunchedEffect copies the payload's fields, raw text and
 * warnings into saveable state, marks the card as scanned and opens editing. A when block then
 * shows the scan button, the review form or a summary of the stored card. The save callback
 * receives a completion lambda that closes editing and posts a message.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kr.evberix.app.R
import kr.evberix.app.domain.MyCard
import org.json.JSONObject

/*
 * Card screen: keeps the editable card fields, fills them once per prefill
 * request id from a prefill payload, and then lays out the page.
 * Its texts come from the string resources. The app shows CardScreen (CardScreen.kt), which
 * adds the QR code, sharing and voice fill.
 */
@Composable
fun ResourceCardScreen(card: MyCard, busy: Boolean, save: (MyCard, () -> Unit) -> Unit, message: (String) -> Unit, liveUrl: String = "", manageLive: () -> Unit = {}, capture: () -> Unit, prefill: JSONObject? = null, onPrefillConsumed: () -> Unit = {}) {
    // Starts in edit mode only when the stored card has no name. There is no key, so later changes
    // to the card do not reset this flag.
    val editing = rememberSaveable { mutableStateOf(card.name.isBlank()) }
    // Keyed on the stored value, so a new card.name from the caller replaces whatever the user
    // typed in this field; the next four fields behave the same way.
    val name = rememberSaveable(card.name) { mutableStateOf(card.name) }
    val org = rememberSaveable(card.organization) { mutableStateOf(card.organization) }
    val role = rememberSaveable(card.role) { mutableStateOf(card.role) }
    val phone = rememberSaveable(card.phone) { mutableStateOf(card.phone) }
    val email = rememberSaveable(card.email) { mutableStateOf(card.email) }
    // Stays false until a prefill arrives, so before that the screen offers only the scan button,
    // even when a saved card exists.
    val scanned = rememberSaveable { mutableStateOf(false) }
    val rawText = rememberSaveable { mutableStateOf("") }
    val warnings = rememberSaveable { mutableStateOf(listOf<String>()) }
    val showOriginal = rememberSaveable { mutableStateOf(false) }
    // Keyed on the request id, so recomposing with the same payload does not refill the fields.
    // optString gives "" when the id is missing. When prefill turns null, the effect reruns but
    // does nothing.
    LaunchedEffect(prefill?.optString("requestId")) {
        prefill?.let { p ->
            p.optJSONObject("fields")?.let { f ->
                voiceValue(f, "name")?.take(60)?.let { name.value = it }
                voiceValue(f, "organization")?.take(80)?.let { org.value = it }
                voiceValue(f, "role")?.take(80)?.let { role.value = it }
                voiceValue(f, "phone")?.take(40)?.let { phone.value = it }
                voiceValue(f, "email")?.take(100)?.let { email.value = it }
            }
            // Always overwritten: a payload without rawText clears it to "", which hides the
            // show-original button.
            rawText.value = p.optString("rawText").take(16_000)
            // Each warning is cut to 1,000 characters, and only the first 20 are kept; a missing
            // array clears earlier warnings.
            warnings.value = p.optJSONArray("warnings").let { a ->
                if (a == null) emptyList() else (0 until a.length()).map { a.optString(it).take(1_000) }.take(20)
            }
            // Setting these flags reveals the review form with the original text collapsed.
            scanned.value = true
            editing.value = true
            showOriginal.value = false
            // Called only after every state value is set, so the caller can clear the payload
            // safely.
            onPrefillConsumed()
        }
    }
    val context = LocalContext.current
    Page {
            PageTitle(stringResource(R.string.my_card), stringResource(R.string.card_blurb))
            if (busy) LoadingNotice(stringResource(R.string.extracting_card))
            // Order matters: the scanned check comes first, so editing only takes effect after a
            // prefill.
            when {
                !scanned.value -> Button(onClick = capture, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.scan_card)) }
                editing.value -> {
                    ScannableCardGuide()
                    Text(stringResource(R.string.scan_review), style = MaterialTheme.typography.titleMedium)
                    FormField(name.value, { name.value = it }, stringResource(R.string.name))
                    FormField(org.value, { org.value = it }, stringResource(R.string.organization))
                    FormField(role.value, { role.value = it }, stringResource(R.string.role))
                    FormField(phone.value, { phone.value = it }, stringResource(R.string.phone))
                    FormField(email.value, { email.value = it }, stringResource(R.string.email))
                    if (rawText.value.isNotBlank()) {
                        OutlinedButton(onClick = { showOriginal.value = !showOriginal.value }, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(if (showOriginal.value) R.string.hide_original_text else R.string.show_original_text))
                        }
                    }
                    if (showOriginal.value) {
                        CardDetail(stringResource(R.string.original_text), rawText.value)
                    }
                    warnings.value.forEach { warning ->
                        Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.fillMaxWidth()) {
                            Text(warning, modifier = Modifier.padding(12.dp))
                        }
                    }
                    // Builds the card from the edited field values, not from the card parameter.
                    Button(
                        onClick = {
                            save(
                                MyCard(
                                    name.value,
                                    org.value,
                                    role.value,
                                    phone.value,
                                    email.value,
                                ),
                            ) {
                                // Runs only when save invokes the completion lambda, which returns
                                // the screen to the summary.
                                editing.value = false
                                // Uses context.getString because this lambda runs outside
                                // composition, where stringResource cannot be called.
                                message(context.getString(R.string.card_saved))
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = context.getString(R.string.save_card_details) },
                    ) { Text(stringResource(R.string.save_card_details)) }
                }
                else -> {
                    // Shows the stored card passed in, so edits appear here only after the caller
                    // supplies the updated card.
                    CardSummary(card)
                    OutlinedButton(onClick = { editing.value = true }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.edit_details)) }
                }
            }
            // The live-link panel depends on the stored card's name, not on the name field being
            // edited.
            if (card.name.isNotBlank()) {
                LiveLinkPanel(
                    url = liveUrl,
                    busy = busy,
                    onManage = manageLive,
                )
            }
    }
}

// Small parts of the screen above.
@Composable
private fun LoadingNotice(text: String) = Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    Text(text, color = Muted)
}

/**
 * Unlike the rest of the screen, this guidance text is fixed in code rather than loaded from
 * string resources.
 */
@Composable
private fun ScannableCardGuide() = Text("명함에서 읽은 값이에요. 저장하기 전에 각 항목을 확인해 주세요.", color = Muted, style = MaterialTheme.typography.bodySmall)

@Composable
private fun CardDetail(label: String, text: String) = Panel {
    Text(label, style = MaterialTheme.typography.titleSmall)
    Text(text, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun CardSummary(card: MyCard) = Panel {
    Text(card.name, style = MaterialTheme.typography.headlineMedium)
    // Blank parts are dropped before joining, so with both blank this line is empty, with no
    // separator.
    Text(listOf(card.organization, card.role).filter { it.isNotBlank() }.joinToString(" · "), color = Muted)
    // Phone and email go on separate lines; each is left out when blank.
    Text(listOf(card.phone, card.email).filter { it.isNotBlank() }.joinToString("\n"), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun LiveLinkPanel(url: String, busy: Boolean, onManage: () -> Unit) = Panel {
    // A blank URL shows a fixed notice in Muted; otherwise the URL is shown in AccentInk.
    Text(url.ifBlank { "연결 명함 공유가 꺼져 있어요." }, color = if (url.isBlank()) Muted else AccentInk)
    // Disabled while busy, the same as the save and scan buttons.
    OutlinedButton(onClick = onManage, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("연결 명함 관리") }
}
