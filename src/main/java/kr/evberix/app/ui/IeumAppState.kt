/*
 * Thin reader and writer functions wrap the Compose state holders that the app screen keeps, so
 * every access goes through one `.value` or `.intValue` call. Alongside them sit the helpers that
 * act on that state: a resume-time refresh, a welcome flag stored per account scope in
 * SharedPreferences, and navigation that sets ids before switching the route string. Export
 * results, failed link opens and tab switches report to or clear the shared SnackbarHostState.
 * Each of those launches a coroutine in the scope it is given, because the snackbar calls suspend.
 */
package kr.evberix.app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.AssistantCard
import kr.evberix.app.domain.AssistantFeed
import kr.evberix.app.validateUrl
import org.json.JSONObject

// Each reader and writer wraps a single piece of composable state.
internal fun readData(data: State<AppData>): AppData = data.value

private fun readLoading(loading: State<Boolean>): Boolean = loading.value

private fun readBusy(busy: State<Boolean>): Boolean = busy.value

private fun readConnected(connected: State<Boolean>): Boolean = connected.value

private fun readError(error: State<String>): String = error.value

private fun readLiveStatus(liveStatus: State<JSONObject?>): JSONObject? = liveStatus.value

private fun readAssistantFeed(assistantFeed: State<AssistantFeed>): AssistantFeed = assistantFeed.value

private fun readIncomingCard(incomingCard: State<String>): String = incomingCard.value

private fun readIncomingGoogle(incomingGoogle: State<Boolean>): Boolean = incomingGoogle.value

private fun readPermissionIntroFinished(permissionIntroFinished: MutableState<Boolean>): Boolean = permissionIntroFinished.value
private fun writePermissionIntroFinished(permissionIntroFinished: MutableState<Boolean>, value: Boolean) { permissionIntroFinished.value = value }

private fun readTab(tab: MutableState<Tab>): Tab = tab.value
private fun writeTab(tab: MutableState<Tab>, value: Tab) { tab.value = value }

private fun readRoute(route: MutableState<String>): String = route.value
private fun writeRoute(route: MutableState<String>, value: String) { route.value = value }

internal fun lifecycleEffectResult(
    vm: IeumViewModel,
    connected: State<Boolean>,
    loading: State<Boolean>,
    scope: LifecycleResumePauseEffectScope,
): LifecyclePauseOrDisposeEffectResult {
    // Runs on each resume. A refresh is requested only while connected and not already loading, so
    // resuming during a load does not start a second refresh.
    if (readConnected(connected) && !readLoading(loading)) vm.refresh()
    // Nothing needs undoing on pause, but the effect scope still requires a pause-or-dispose
    // result, so an empty handler is returned.
    return scope.onPauseOrDispose { }
}

private fun readMemoryNoteId(memoryNoteId: MutableState<String>): String = memoryNoteId.value
private fun writeMemoryNoteId(memoryNoteId: MutableState<String>, value: String) { memoryNoteId.value = value }

private fun readRecordingId(recordingId: MutableState<String?>): String? = recordingId.value
private fun writeRecordingId(recordingId: MutableState<String?>, value: String?) { recordingId.value = value }

private fun readRecordingAutoStart(recordingAutoStart: MutableState<Boolean>): Boolean = recordingAutoStart.value
private fun writeRecordingAutoStart(recordingAutoStart: MutableState<Boolean>, value: Boolean) { recordingAutoStart.value = value }

private fun readPersonId(personId: MutableState<String>): String = personId.value
/**
 * The holder is nullable so that null can clear the open person, as chooseTab does. The reader
 * above takes a non-null holder.
 */
private fun writePersonId(personId: MutableState<String?>, value: String?) { personId.value = value }

private fun readChatPersonId(chatPersonId: MutableState<String>): String = chatPersonId.value
private fun writeChatPersonId(chatPersonId: MutableState<String>, value: String) { chatPersonId.value = value }

private fun readAssistantCard(assistantCard: MutableState<AssistantCard>): AssistantCard = assistantCard.value
private fun writeAssistantCard(assistantCard: MutableState<AssistantCard>, value: AssistantCard) { assistantCard.value = value }

private fun readBriefingDialog(briefingDialog: MutableState<Boolean>): Boolean = briefingDialog.value
private fun writeBriefingDialog(briefingDialog: MutableState<Boolean>, value: Boolean) { briefingDialog.value = value }

private fun readAssistantSettings(assistantSettings: MutableState<Boolean>): Boolean = assistantSettings.value
private fun writeAssistantSettings(assistantSettings: MutableState<Boolean>, value: Boolean) { assistantSettings.value = value }

private fun readAssistantAutoPrepare(assistantAutoPrepare: MutableState<Boolean>): Boolean = assistantAutoPrepare.value
private fun writeAssistantAutoPrepare(assistantAutoPrepare: MutableState<Boolean>, value: Boolean) { assistantAutoPrepare.value = value }

private fun readWeatherCity(weatherCity: MutableState<String>): String = weatherCity.value
private fun writeWeatherCity(weatherCity: MutableState<String>, value: String) { weatherCity.value = value }

/**
 * MutableIntState is read and written through intValue, which keeps the counter a primitive Int
 * without boxing.
 */
private fun readWeatherReload(weatherReload: MutableIntState): Int = weatherReload.intValue
private fun writeWeatherReload(weatherReload: MutableIntState, value: Int) { weatherReload.intValue = value }

private fun readCityDialog(cityDialog: MutableState<Boolean>): Boolean = cityDialog.value
private fun writeCityDialog(cityDialog: MutableState<Boolean>, value: Boolean) { cityDialog.value = value }

private fun readWeather(weather: State<WeatherInfo?>): WeatherInfo? = weather.value

private fun readContactImport(contactImport: MutableState<Boolean>): Boolean = contactImport.value
private fun writeContactImport(contactImport: MutableState<Boolean>, value: Boolean) { contactImport.value = value }

private fun readAccountScope(accountScope: State<String>): String = accountScope.value

/**
 * The initial value is true only when the account scope is non-blank, no welcome flag is stored
 * under that scope, and there are no people yet. For example, scope "a" with no stored flag and an
 * empty people list gives true; after finishWelcome stores true under "a", the same inputs give
 * false. A blank scope short-circuits the && chain to false before the preferences are read. The
 * value is computed once here, so later changes to the scope or the data do not recompute it.
 */
internal fun makeWelcomeState(
    welcomePrefs: SharedPreferences,
    accountScope: State<String>,
    data: State<AppData>,
): MutableState<Boolean> = mutableStateOf(
    readAccountScope(accountScope).isNotBlank() &&
        !welcomePrefs.getBoolean(readAccountScope(accountScope), false) &&
        readData(data).people.isEmpty(),
)

private fun readWelcome(welcome: MutableState<Boolean>): Boolean = welcome.value
private fun writeWelcome(welcome: MutableState<Boolean>, value: Boolean) { welcome.value = value }

internal fun finishWelcome(
    welcomePrefs: SharedPreferences,
    accountScope: State<String>,
    welcome: MutableState<Boolean>,
) {
    // The flag is keyed by the account scope, so each account sees the welcome once. apply()
    // writes in the background, so the dialog is hidden without waiting for the disk write.
    // The flag is persisted before hiding, so dismissing by any path keeps the dialog from
    // returning for this account.
    welcomePrefs.edit().putBoolean(readAccountScope(accountScope), true).apply()
    writeWelcome(welcome, false)
}

private fun readCardCapture(cardCapture: MutableState<String>): String = cardCapture.value
private fun writeCardCapture(cardCapture: MutableState<String>, value: String) { cardCapture.value = value }

private fun readOwnCardPrefill(ownCardPrefill: MutableState<String>): String = ownCardPrefill.value
private fun writeOwnCardPrefill(ownCardPrefill: MutableState<String>, value: String) { ownCardPrefill.value = value }

private fun readCardPrefill(cardPrefill: MutableState<JSONObject?>): JSONObject? = cardPrefill.value
private fun writeCardPrefill(cardPrefill: MutableState<JSONObject?>, value: JSONObject?) { cardPrefill.value = value }

private fun readEditor(editor: MutableState<Boolean>): Boolean = editor.value
private fun writeEditor(editor: MutableState<Boolean>, value: Boolean) { editor.value = value }

private fun readEditId(editId: MutableState<String>): String = editId.value
private fun writeEditId(editId: MutableState<String>, value: String) { editId.value = value }

private fun readRelationshipDialog(relationshipDialog: MutableState<Boolean>): Boolean = relationshipDialog.value
private fun writeRelationshipDialog(relationshipDialog: MutableState<Boolean>, value: Boolean) { relationshipDialog.value = value }

private fun readUpdateDialog(updateDialog: MutableState<Boolean>): Boolean = updateDialog.value
private fun writeUpdateDialog(updateDialog: MutableState<Boolean>, value: Boolean) { updateDialog.value = value }

private fun readRemoveDialog(removeDialog: MutableState<Boolean>): Boolean = removeDialog.value
private fun writeRemoveDialog(removeDialog: MutableState<Boolean>, value: Boolean) { removeDialog.value = value }

private fun readMergeDialog(mergeDialog: MutableState<Boolean>): Boolean = mergeDialog.value
private fun writeMergeDialog(mergeDialog: MutableState<Boolean>, value: Boolean) { mergeDialog.value = value }

private fun readResetDialog(resetDialog: MutableState<Boolean>): Boolean = resetDialog.value
private fun writeResetDialog(resetDialog: MutableState<Boolean>, value: Boolean) { resetDialog.value = value }

/**
 * A null Uri returns at once, with no export and no message.
 */
internal fun onExportPicked(vm: IeumViewModel, scope: CoroutineScope, snack: SnackbarHostState, uri: Uri?) {
    if (uri == null) return
    // The snackbar is launched from the callback handed to exportTo. When that callback runs, and
    // whether it runs at all, is decided by exportTo.
    vm.exportTo(uri) {
        exportAndNotify(scope, snack)
    }
}

private fun exportAndNotify(
    scope: CoroutineScope,
    snack: SnackbarHostState,
) {
    // showSnackbar suspends and the export callback is a plain function, so a coroutine is
    // launched in the given scope to show the message.
    scope.launch {
        showExportSaved(snack)
    }
}

/**
 * Reports the finished export; suspends until the snackbar is dismissed.
 */
private suspend fun showExportSaved(snack: SnackbarHostState) {
    // The message tells the user the backup file was saved.
    snack.showSnackbar("백업 파일을 저장했습니다.")
}

/**
 * Each call launches its own coroutine. SnackbarHostState shows one snackbar at a time, so a call
 * made while another message is visible waits its turn.
 */
internal fun showMessage(scope: CoroutineScope, snack: SnackbarHostState, m: String) { scope.launch { snack.showSnackbar(m) } }

internal fun openVoice(
    recordingId: MutableState<String?>,
    recordingAutoStart: MutableState<Boolean>,
    route: MutableState<String>,
    id: String? = null,
) {
    // A null id means a new recording: the id is cleared and auto-start is set. Passing an
    // existing id, for example "r1", stores "r1" and leaves auto-start false.
    writeRecordingId(recordingId, id)
    writeRecordingAutoStart(recordingAutoStart, id == null)
    // The route is switched last, so the voice screen reads the id and auto-start values already
    // written.
    writeRoute(route, "voice")
}

internal fun openPerson(personId: MutableState<String?>, route: MutableState<String>, id: String) {
    // The person id is written before the route changes, so the person screen finds its id when
    // the route switches to it.
    writePersonId(personId, id)
    writeRoute(route, "person")
}

internal fun openUrl(context: Context, scope: CoroutineScope, snack: SnackbarHostState, url: String) {
    // Any exception from validateUrl or startActivity, including no app being able to handle the
    // intent, is caught. The user sees a snackbar and the app keeps running.
    try {
        validateUrl(url)
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) {
        // The message says the address can't be opened and asks the user to check the HTTPS
        // address and the browser.
        showMessage(scope, snack, "이 주소를 열 수 없어요. HTTPS 주소와 브라우저를 확인해 주세요.")
    }
}

/**
 * The bottom bar's tab choice: the tab left behind goes onto the history that Back walks, any
 * open person or sub-page is closed and a snackbar still showing is dismissed.
 */
internal fun chooseTab(
    currentTab: Tab,
    tabHistory: MutableState<List<Tab>>,
    tab: MutableState<Tab>,
    personId: MutableState<String?>,
    route: MutableState<String>,
    scope: CoroutineScope,
    snack: SnackbarHostState,
) {
    // The previous tab is pushed only when the tab actually changes, so reselecting the current
    // tab adds nothing. For example, moving from tab A to tab B appends A to the history. A new
    // list is assigned rather than the old one mutated, so readers of the state see a new value.
    if (readTab(tab) != currentTab) tabHistory.value = tabHistory.value + readTab(tab)
    writeTab(tab, currentTab)
    // The person and route are cleared even when the same tab is reselected, so tapping the
    // current tab returns to its top level.
    writePersonId(personId, null)
    writeRoute(route, "")
    // Dismissing happens inside a launched coroutine. If no snackbar is showing,
    // currentSnackbarData is null and the safe call does nothing.
    scope.launch { snack.currentSnackbarData?.dismiss() }
}
