/*
 * Shows the signed-in account's email with buttons to refresh records, import this device's
 * earlier records, re-show permission prompts and log out. All four buttons are disabled while the
 * view model's busy flow is true. Three remembered flags decide which of the permission prompt,
 * logout dialog or import dialog is on screen. Logout and import only reach the view model from a
 * dialog's confirm button.
 */
package kr.evberix.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kr.evberix.app.IeumViewModel

@Composable
internal fun ServerConnection(vm: IeumViewModel) {
    val email by vm.accountEmail.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    // These flags use remember rather than rememberSaveable, so an open dialog closes when the
    // activity is recreated, for example on rotation.
    var importing by remember { mutableStateOf(false) }
    var logout by remember { mutableStateOf(false) }
    var permissions by remember { mutableStateOf(false) }

    Section("내 계정")
    // Which account this device talks to.
    Text(email, color = AccentInk)
    // Refresh runs at once, with no confirmation step.
    OutlinedButton(onClick = vm::refresh, enabled = !busy, content = IeumAppSlots.refreshRecordsLabel)
    // Copies this device's earlier records into the account once the dialog below is confirmed.
    OutlinedButton(onClick = { importing = true }, enabled = !busy) {
        IeumAppSlots.importLocalLabel(this)
    }
    // Re-opens the app's own system permission dialogs on demand.
    OutlinedButton(onClick = { permissions = true }, enabled = !busy) {
        IeumAppSlots.permissionsLabel(this)
    }
    // Logout asks for confirmation first.
    TextButton(onClick = { logout = true }, enabled = !busy, content = IeumAppSlots.logoutLabel)

    // The prompt stays on screen until its onDismiss callback clears the flag.
    if (permissions) {
        AppPermissionsPrompt(
            force = true,
            onDismiss = { permissions = false },
        )
    }

    // Tapping outside the dialog and pressing cancel both only clear the flag; nothing is sent to
    // the view model.
    if (logout) {
        AlertDialog(
            onDismissRequest = { logout = false },
            confirmButton = {
                TextButton(onClick = { logout = false; vm.disconnect() }, content = IeumAppSlots.logoutConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { logout = false }, content = IeumAppSlots.logoutCancelLabel) },
            title = IeumAppSlots.logoutTitle,
            text = IeumAppSlots.logoutText,
        )
    }

    // The confirm button clears the flag before calling importLocal, so the dialog closes however
    // long the import takes.
    if (importing) {
        AlertDialog(
            onDismissRequest = { importing = false },
            confirmButton = {
                TextButton(onClick = { importing = false; vm.importLocal() }, content = IeumAppSlots.importLocalConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { importing = false }, content = IeumAppSlots.importLocalCancelLabel) },
            title = IeumAppSlots.importLocalTitle,
            text = IeumAppSlots.importLocalText,
        )
    }
}
