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
    // Collected only while the lifecycle is at least STARTED, so values shown here are current
    // again when the screen returns to the foreground.
    val email by vm.accountEmail.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Each flag shows its dialog while true; plain remember means an open dialog is closed after a
    // configuration change.
    var importing by remember { mutableStateOf(false) }
    var logout by remember { mutableStateOf(false) }
    var permissions by remember { mutableStateOf(false) }

    Section("내 계정")
    // Which account this device talks to.
    Text(email, color = accentInk)
    // Every action is disabled while busy, so only one request can start from these buttons at a
    // time.
    OutlinedButton(onClick = vm::refresh, enabled = !busy, content = `ComposableSingletons$IeumAppKt`.`lambda$1545765352`)
    // Copies this device's earlier records into the account once the dialog below is confirmed.
    OutlinedButton(onClick = { importing = true }, enabled = !busy) {
        `ComposableSingletons$IeumAppKt`.`lambda$_209060207`(this)
    }
    // Re-opens the app's own system permission dialogs on demand.
    OutlinedButton(onClick = { permissions = true }, enabled = !busy) {
        `ComposableSingletons$IeumAppKt`.`lambda$899754992`(this)
    }
    // Logout asks for confirmation first.
    TextButton(onClick = { logout = true }, enabled = !busy, content = `ComposableSingletons$IeumAppKt`.`lambda$_115350019`)

    // onDismiss must reset the flag, or the prompt stays composed.
    if (permissions) {
        AppPermissionsPrompt(
            force = true,
            onDismiss = { permissions = false },
        )
    }

    // Both confirm buttons clear their flag before calling the view model, so the dialog closes on
    // the same click that starts the work.
    if (logout) {
        AlertDialog(
            onDismissRequest = { logout = false },
            confirmButton = {
                TextButton(onClick = { logout = false; vm.disconnect() }, content = `ComposableSingletons$IeumAppKt`.`lambda$_655374003`)
            },
            dismissButton = { TextButton(onClick = { logout = false }, content = `ComposableSingletons$IeumAppKt`.`lambda$_536932529`) },
            title = `ComposableSingletons$IeumAppKt`.`lambda$9579220`,
            text = `ComposableSingletons$IeumAppKt`.`lambda$68799957`,
        )
    }

    if (importing) {
        AlertDialog(
            onDismissRequest = { importing = false },
            confirmButton = {
                TextButton(onClick = { importing = false; vm.importLocal() }, content = `ComposableSingletons$IeumAppKt`.`lambda$453441196`)
            },
            dismissButton = { TextButton(onClick = { importing = false }, content = `ComposableSingletons$IeumAppKt`.`lambda$571882670`) },
            title = `ComposableSingletons$IeumAppKt`.`lambda$1118394419`,
            text = `ComposableSingletons$IeumAppKt`.`lambda$1177615156`,
        )
    }
}
