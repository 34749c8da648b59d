/*
 * Holds the settings screen's helpers for sharing the user's card through the Android share
 * chooser and for saving edited card fields. SettingsScreen wraps SettingsScreenContent in Page
 * and passes its callbacks through.
 */
package kr.evberix.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.MyCard

private fun shareCard(liveUrl: String, context: Context, message: (String) -> Unit, card: MyCard) {
    // Share the live link; without one, share the card's non-blank fields, one per line.
    val text = liveUrl.ifBlank {
        // For example, name "A", blank organization and role, and email "b@c" give "A\nb@c".
        listOf(card.name, card.organization, card.role, card.phone, card.email).filter { it.isNotBlank() }.joinToString("\n")
    }
    try {
        // With no app to handle the send intent, the failure goes to the message callback and is
        // not thrown.
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                },
                "내 연락처 공유",
            ),
        )
    } catch (_: ActivityNotFoundException) {
        message("공유할 수 있는 앱이 없어요.")
    }
}

private fun saveCard(
    save: (MyCard, () -> Unit) -> Unit,
    nameState: MutableState<String>, orgState: MutableState<String>, roleState: MutableState<String>,
    phoneState: MutableState<String>, emailState: MutableState<String>, editingState: MutableState<Boolean>,
    scannedState: MutableState<Boolean>, rawTextState: MutableState<String>, warningsState: MutableState<List<String>>,
) {
    // Each field is trimmed before saving, so an all-space field is stored as empty.
    val updated = MyCard(
        name = nameState.value.trim(),
        organization = orgState.value.trim(),
        role = roleState.value.trim(),
        phone = phoneState.value.trim(),
        email = emailState.value.trim(),
    )
    // The edit and scan state is reset only when save calls this callback, so the screen stays in
    // edit mode until then.
    save(updated) {
        editingState.value = false; scannedState.value = false
        rawTextState.value = ""; warningsState.value = emptyList()
    }
}

@Composable
internal fun SettingsScreen(
    vm: IeumViewModel, demo: Boolean, reset: () -> Unit, export: () -> Unit, importContacts: () -> Unit,
    weatherSettings: () -> Unit, weatherCityName: String,
    liveCards: () -> Unit, google: () -> Unit,
) = Page { SettingsScreenContent(vm, demo, weatherCityName, weatherSettings, export, importContacts, google, reset, liveCards) }
