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
private fun ServerConnection(vm: IeumViewModel) {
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
    OutlinedButton(onClick = vm::refresh, enabled = !busy) { Text("새로고침") }
    // Imports this device's local music library once the dialog below is confirmed.
    OutlinedButton(onClick = { importing = true }, enabled = !busy) {
        Text("이 기기의 음악 전체 가져오기")
    }
    // Re-opens the app's own system permission dialogs on demand.
    OutlinedButton(onClick = { permissions = true }, enabled = !busy) {
        Text("권한 다시 설정하기")
    }
    // Logout asks for confirmation first.
    TextButton(onClick = { logout = true }, enabled = !busy) { Text("로그아웃", color = accentInk) }

    // onDismiss must reset the flag, or the prompt stays composed.
    if (permissions) {
        AppPermissionsPrompt(
            runAllPermissions = true,
            onDismiss = { permissions = false },
        )
    }

    // Both confirm buttons clear their flag before calling the view model, so the dialog closes on
    // the same click that starts the work.
    if (logout) {
        AlertDialog(
            onDismissRequest = { logout = false },
            confirmButton = {
                TextButton(onClick = { logout = false; vm.disconnect() }) { Text("로그아웃") }
            },
            dismissButton = { TextButton(onClick = { logout = false }) { Text("취소") } },
            title = { Text("로그아웃") },
            text = { Text("이 기기의 연결이 해제되고 로그인 화면으로 돌아갑니다. 라이브러리와 동기화 상태를 초기화합니다.") },
        )
    }

    if (importing) {
        AlertDialog(
            onDismissRequest = { importing = false },
            confirmButton = {
                TextButton(onClick = { importing = false; vm.importLocal() }) { Text("시작") }
            },
            dismissButton = { TextButton(onClick = { importing = false }) { Text("취소") } },
            title = { Text("음악 가져오기") },
            text = { Text("이 기기의 오디오 파일 전체를 공유 라이브러리로 등록합니다(library.example).") },
        )
    }
}
