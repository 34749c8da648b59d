/*
 * A Compose extension on ColumnScope that lays out the settings page as a sequence of panels,
 * sections and outlined buttons stacked in the caller's column. Each action button hands its click
 * to a callback supplied by the caller, so this code only places controls and does no export,
 * import, reset or sign-in itself. It reads three state flows from the view model, connected, busy
 * and merges, and recomposes when they change. While connected is true it adds the live-cards
 * button, phone update settings and the merge history panel; undoing a merge is routed back
 * through the view model.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kr.evberix.app.IeumViewModel

// Content of the settings page: app info, account connection, weather, sharing and data management.
@Composable
internal fun ColumnScope.SettingsScreenContent(
    vm: IeumViewModel,
    demo: Boolean,
    weatherCityName: String,
    onWeatherSettings: () -> Unit,
    onExport: () -> Unit,
    onImportContacts: () -> Unit,
    onGoogle: () -> Unit,
    onReset: () -> Unit,
    onLiveCards: () -> Unit
) {
                PageTitle("설정과 데이터", "저장 위치와 공유할 정보를 직접 확인하세요.")
                Spacer(Modifier.height(23.dp))
                Panel {
                    BrandWordmark()
                    Text("사이 엑스 · 0.19.0", color = Muted)
                    Text(
                        "Make Every Connection Meaningful.",
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The demo flag picks between two labels for where the shown data comes from:
                    // sample data kept on the device, or the signed-in account's records.
                    Text(if (demo) "샘플을 포함한 기기 내 데이터" else "로그인한 계정의 나의 기록")
                }
                ServerConnection(vm)
                // The 48dp minimum height keeps the button at the Material minimum touch-target
                // size whatever its slot content measures.
                OutlinedButton(
                    onGoogle,
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                ) { IeumAppSlots.googleAgentButton(this) }
                // collectAsStateWithLifecycle collects only while the lifecycle is at least
                // STARTED, so these values stop updating while the screen is in the background.
                val connected by vm.connected.collectAsStateWithLifecycle()
                val busy by vm.busy.collectAsStateWithLifecycle()
                val merges by vm.merges.collectAsStateWithLifecycle()
                // Both account-dependent controls appear only when connected is true; when it is
                // false they are absent rather than disabled.
                if (connected) {
                    OutlinedButton(
                        onLiveCards,
                        Modifier.fillMaxWidth()
                    ) { IeumAppSlots.settingsLiveCardsLabel(this) }
                    PhoneUpdateSettings(vm)
                }
                // The undo callback passes the row's id and requestId to undoMerge, along with a
                // lambda that calls loadMergeHistory, so the list can be refetched after an undo.
                if (connected) MergeHistoryPanel(merges, busy, vm::loadMergeHistory) { id, requestId ->
                    vm.undoMerge(id, requestId) { vm.loadMergeHistory() }
                }
                Section("현재 제공하는 기능")
                Text("인물과 관계 저장, 메모와 약속, 시스템 음성 입력, 연락처 QR, 근황 검토, 저장된 기록 기반 질의")
                Section("다음 개발 단계")
                Text(
                    "SNS 공식 API 자동 수집, 음성 파일 전사, 음성 원본 관리는 후속 개발 범위입니다. OpenAI 음성 정리와 대화 기능을 사용할 수 있어요.",
                    color = Muted
                )
                Section("날씨 표시")
                OutlinedButton(
                    onWeatherSettings,
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                ) {
                    // The icon has a null content description because the text beside it already
                    // names the button, and that text shows the currently chosen city.
                    Icon(Icons.Outlined.CloudQueue, null); Spacer(Modifier.width(8.dp)); Text("날씨 지역 · $weatherCityName")
                }
                Text(
                    "하단 홈 메뉴에 선택한 도시의 날씨와 기온을 표시합니다. 위치 권한은 사용하지 않아요.",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall
                )
                Section("공유 범위")
                Panel(content = IeumAppSlots.sharingScopeText)
                Section("데이터 관리")
                OutlinedButton(
                    onImportContacts,
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                ) { IeumAppSlots.importContactsButton(this) }
                Text(
                    "기록은 앱 전용 저장소에 보관하고 운영체제 자동 백업에서 제외해요. 앱을 삭제하면 함께 지워집니다. 삭제 전에 JSON 파일로 보관할 수 있어요. 파일에는 개인 기록이 포함됩니다.",
                    color = Muted
                )
                OutlinedButton(onExport, Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp), content = IeumAppSlots.exportJsonButton)
                // Unlike the other buttons, the reset button has no fillMaxWidth, so it is only as
                // wide as its content.
                OutlinedButton(onReset, Modifier.padding(top = 20.dp), content = IeumAppSlots.resetAllButton)
}
