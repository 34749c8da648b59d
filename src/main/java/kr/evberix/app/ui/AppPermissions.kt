/*
 * Shows a startup dialog offering the optional contacts and microphone permissions, then requests
 * the ones the user leaves checked. AppPermissionsPrompt decides whether to show it from the force
 * flag, the saved "seen_v1" preference and which startup permissions are not yet granted.
 * PermissionIntro renders the checklist and reports back through onRequest or onSkip. The
 * selection goes to the system multi-permission launcher, and a warning dialog follows if anything
 * was denied. The skip, request and warning paths all end in onDismiss, and "seen_v1" is written
 * on each so the intro stops appearing on its own.
 */
package kr.evberix.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Requests are limited to this set: PermissionIntro intersects the user's selection with it before
 * requesting.
 */
val startupPermissions = setOf(
    Manifest.permission.READ_CONTACTS,
    Manifest.permission.RECORD_AUDIO
)

@Composable
fun AppPermissionsPrompt(force: Boolean = false, onDismiss: () -> Unit = {}) {
    val context = LocalContext.current
    val storage = remember { context.getSharedPreferences("permission_intro", Context.MODE_PRIVATE) }
    // Checked once per composition lifetime, so a grant made while the dialog is open does not
    // shrink this set.
    val missing = remember {
        startupPermissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toSet()
    }
    // Without force, the intro appears only if it was never completed and at least one permission
    // is still missing. For example, with contacts granted and the microphone not, missing is
    // {RECORD_AUDIO} and the dialog shows.
    var show by rememberSaveable {
        mutableStateOf(force || (!storage.getBoolean("seen_v1", false) && missing.isNotEmpty()))
    }
    var deniedWarned by remember { mutableStateOf(false) }
    val dismiss = {
        storage.edit().putBoolean("seen_v1", true).apply()
        show = false
        onDismiss()
    }
    // When the intro is not shown, hand control back to the caller right away.
    LaunchedEffect(Unit) {
        // Runs once after the first composition. If the intro starts hidden, the caller is
        // released immediately. Otherwise the dialog callbacks call onDismiss later.
        if (!show) onDismiss()
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        storage.edit().putBoolean("seen_v1", true).apply()
        // A single refusal is enough to show the warning, and onDismiss then waits for that
        // dialog. An empty result map has no false entries, so it goes straight to onDismiss.
        if (result.values.any { granted -> !granted }) {
            deniedWarned = true
        } else {
            onDismiss()
        }
    }
    if (show) {
        PermissionIntro(
            missing = missing,
            onRequest = { requested ->
                storage.edit().putBoolean("seen_v1", true).apply()
                show = false
                if (requested.isEmpty()) {
                    onDismiss()
                } else {
                    launcher.launch(requested.toTypedArray())
                }
            },
            onSkip = dismiss
        )
    }
    // Confirming, dismissing and opening app settings all clear the flag and call onDismiss. The
    // settings button therefore does not wait for the user to return.
    if (deniedWarned) {
        AlertDialog(
            onDismissRequest = { deniedWarned = false; onDismiss() },
            title = { Text("일부 권한이 차단됐습니다") },
            text = { Text("필요할 때 앱 안에서 다시 안내할게요. 강제로 권한을 요구하지는 않습니다.") },
            confirmButton = { TextButton(onClick = { deniedWarned = false; onDismiss() }) { Text("확인") } },
            dismissButton = {
                TextButton(onClick = {
                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
                    deniedWarned = false
                    onDismiss()
                }) { Text("설정 열기") }
            }
        )
    }
}

@Composable
fun PermissionIntro(
    missing: Set<String>,
    onRequest: (Set<String>) -> Unit,
    onSkip: () -> Unit
) {
    // Starts with every missing permission checked. It is held as a list, so the checkbox handler
    // uses distinct() to keep duplicates out.
    var selected by rememberSaveable { mutableStateOf(missing.toList()) }
    // Dismissing outside the dialog counts as skipping. The skip button exists only when something
    // is missing, so when nothing is missing (force only), confirm sends an empty set and simply
    // closes.
    AlertDialog(
        onDismissRequest = onSkip,
        title = { Text("앱을 쓰기 전에 권한 설정") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("아래 권한은 선택 사항이며, 허용하지 않아도 로그인할 수 있어요.", color = Muted)
                if (missing.isEmpty()) Text("연락처 읽기와 마이크 권한이 모두 허용되어 있어요.")
                // Uses a fixed order, contacts first, and shows a row only for permissions still
                // missing. Already granted ones never appear as checkboxes.
                listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO).filter { missing.contains(it) }.forEach { permission ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = selected.contains(permission),
                            onCheckedChange = { checked ->
                                selected = if (checked) (selected + permission).distinct() else selected - permission
                            }
                        )
                        Column(Modifier.weight(1f)) {
                            // Title and description are chosen by comparing with READ_CONTACTS, so
                            // any other permission gets the microphone text.
                            Text(
                                if (permission == Manifest.permission.READ_CONTACTS) "연락처 읽기 · 선택" else "마이크 · 선택",
                                style = MaterialTheme.typography.titleSmall
                            )
                            Text(
                                if (permission == Manifest.permission.READ_CONTACTS) "휴대폰 연락처를 골라 인맥으로 가져올 때 사용해요. 허용만으로 가져오지는 않아요." else "음성으로 인맥 정보와 만남을 기록할 때 사용해요.",
                                color = Muted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                Text(
                    "명함 촬영은 휴대폰 카메라 앱을 이용합니다. 연락처 쓰기는 자동 업데이트를 직접 켤 때만 별도로 요청하며, 기본 OFF를 유지해요.",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onRequest(selected.toSet().intersect(startupPermissions)) }) {
                // The label switches to plain confirmation when there is nothing to grant.
                Text(if (missing.isEmpty()) "확인" else "선택한 권한 허용")
            }
        },
        dismissButton = { if (missing.isNotEmpty()) TextButton(onClick = onSkip) { Text("나중에") } }
    )
}
