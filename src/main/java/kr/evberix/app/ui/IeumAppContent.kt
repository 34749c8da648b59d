/*
 * The root screen gates the app in order: a spinner while loading, then the login entry while
 * disconnected, and only then the full app. ViewModel flows are collected with lifecycle
 * awareness. Navigation is held in a route string, where empty means the tab level. Below that sit
 * a saved current tab and an in-memory tab history. Dialog and selection flags are kept as state
 * holders rather than plain values, so the scaffold body, the dialogs and the helper calls share
 * the same holders. Dialogs are drawn after the scaffold, each shown while its flag is set.
 */
package kr.evberix.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.AssistantCard
import kr.evberix.app.domain.newId
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

@Composable
internal fun IeumAppContent(vm: IeumViewModel) {
    // The State object is kept beside the delegated value so it can be handed on. Reading its
    // value when a callback runs gives the current value, not the one captured in this
    // composition.
    val dataState = vm.data.collectAsStateWithLifecycle(); val data by dataState
    val loadingState = vm.loading.collectAsStateWithLifecycle(); val loading by loadingState
    val busyState = vm.busy.collectAsStateWithLifecycle(); val busy by busyState
    val connectedState = vm.connected.collectAsStateWithLifecycle(); val connected by connectedState
    val error by vm.error.collectAsStateWithLifecycle()
    val liveStatus = vm.liveCards.collectAsStateWithLifecycle()
    val assistantFeedState = vm.assistantFeed.collectAsStateWithLifecycle(); val assistantFeed by assistantFeedState
    val incomingCard by vm.incomingCard.collectAsStateWithLifecycle()
    val incomingGoogle by vm.incomingGoogle.collectAsStateWithLifecycle()
    // The early return means nothing below is composed while loading. State remembered further
    // down is dropped if loading turns true again after the app has been shown.
    if (loading) {
        Box(Modifier.fillMaxSize().background(Background)) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        return
    }
    // 권한 안내를 한 번 마쳤는지 기억해 두고, 환영 다이얼로그는 그 뒤에만 띄운다.
    var permissionIntroFinished by rememberSaveable { mutableStateOf(false) }
    // The prompt is composed before the connection check, so it also appears over the login entry.
    // Its dismissal is what later allows the welcome dialog.
    AppPermissionsPrompt(onDismiss = { permissionIntroFinished = true })
    // Without a connection only the login entry is drawn. The tabs, routes and dialogs below are
    // never created in that case.
    if (!connected) {
        Box(Modifier.fillMaxSize().background(Background)) {
            LoginEntry(vm)
        }
        return
    }
    // An empty route means no sub-screen, so the current tab is drawn with the bottom bar. Both
    // values are saveable and survive activity recreation.
    val tabDelegate = rememberSaveable { mutableStateOf(Tab.HOME) }; var tab by tabDelegate
    val routeDelegate = rememberSaveable { mutableStateOf("") }; var route by routeDelegate
    // The tabs left through the bottom bar, newest last; Back on the tabs returns to them.
    val tabHistory = remember { mutableStateOf(listOf<Tab>()) }
    // The jump waits until data is initialized. The incoming card value is not cleared here, so
    // the effect only runs again when one of its keys changes.
    LaunchedEffect(incomingCard, connected, data.initialized) {
        if (incomingCard.isNotBlank() && data.initialized) route = if (connected) "livecards" else "settings"
    }
    // The block runs on each resume and is restarted when connected or loading change.
    // lifecycleEffectResult must supply the pause-or-dispose result that LifecycleResumeEffect
    // requires.
    LifecycleResumeEffect(connected, loading) {
        lifecycleEffectResult(vm, connectedState, loadingState, this)
    }
    // 앱이 STARTED 상태인 동안에만 준비 작업을 반복한다.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(connected, loading, lifecycle) {
        // repeatOnLifecycle starts prepare each time the lifecycle reaches STARTED and cancels it
        // when the lifecycle drops below STARTED. Returning to the foreground therefore runs
        // prepare again.
        if (connected && !loading) lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            vm.prepare()
        }
    }
    LaunchedEffect(incomingGoogle, connected) {
        if (incomingGoogle && connected) {
            route = "google"
            // The link comes back from the Google consent page, so the integration state is
            // loaded again.
            loadGoogle(vm)()
            // The flag is cleared only after the load call. The key then changes to false, the
            // effect restarts, and the effect does nothing until a new link sets the flag again.
            vm.incomingGoogle.value = false
        }
    }
    // The note, recording and person selections use rememberSaveable, so they survive recreation.
    // The assistant card and the dialog flags further down use remember and reset.
    val memoryNoteIdDelegate = rememberSaveable { mutableStateOf<String?>(null) }
    val recordingIdDelegate = rememberSaveable { mutableStateOf<String?>(null) }
    val recordingAutoStartDelegate = rememberSaveable { mutableStateOf(false) }
    val personIdDelegate = rememberSaveable { mutableStateOf<String?>(null) }; var personId by personIdDelegate
    val chatPersonIdDelegate = rememberSaveable { mutableStateOf<String?>(null) }
    // The chat conversation is remembered only, so it does not survive activity recreation.
    val chatConversation = remember { ChatConversation() }
    val assistantCardDelegate = remember { mutableStateOf<AssistantCard?>(null) }; var assistantCard by assistantCardDelegate
    val briefingDialogDelegate = remember { mutableStateOf(false) }; var briefingDialog by briefingDialogDelegate
    val assistantSettingsDelegate = remember { mutableStateOf(false) }; var assistantSettings by assistantSettingsDelegate
    val assistantAutoPrepareDelegate = remember { mutableStateOf(false) }; val assistantAutoPrepare by assistantAutoPrepareDelegate
    // 홈 날씨 위젯 상태. 도시는 로컬 SharedPreferences에 영속한다.
    // reload는 날씨 재조회를 트리거하는 카운터다.
    val context = LocalContext.current
    // The city is stored under the key "city" in the private "weather" preferences file, with
    // "seoul" as the default.
    val weatherPrefs = remember { context.getSharedPreferences("weather", android.content.Context.MODE_PRIVATE) }
    // The preference is read only when no saved state exists. After recreation the saved city
    // wins. The elvis operator covers a null return from getString.
    val weatherCityDelegate = rememberSaveable { mutableStateOf(weatherPrefs.getString("city", "seoul") ?: "seoul") }; val weatherCity by weatherCityDelegate
    // Bumping the counter, for example from 0 to 1, changes a key of rememberWeather, which
    // fetches the weather again for the same city.
    val weatherReloadDelegate = remember { mutableIntStateOf(0) }; val weatherReload by weatherReloadDelegate
    val cityDialogDelegate = remember { mutableStateOf(false) }; var cityDialog by cityDialogDelegate
    val weather by rememberWeather(weatherCity, weatherReload)
    // The effect is keyed on initialization and on whether a sub-screen is open. Going from a
    // sub-screen back to the tabs therefore reapplies the bar style. Nothing is undone on dispose.
    DisposableEffect(data.initialized, route.isEmpty()) {
        // The styles are applied only when the context is a ComponentActivity; in any other
        // context this step is skipped.
        if (context is ComponentActivity) {
            // 상태 바와 내비게이션 바를 투명한 밝은 스타일로 다시 적용한다.
            context.enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.light(0, 0),
                navigationBarStyle = SystemBarStyle.light(0, 0),
            )
        }
        onDispose {}
    }
    // JSONObject는 그대로 저장할 수 없으므로 캐시 파일에 쓰고 그 경로를 저장한다.
    val cardDraftSaver = remember(context) {
        // A null draft saves as an empty path. Each save overwrites the single fixed cache file,
        // so only one draft is kept at a time.
        Saver<JSONObject?, String>(
            save = { it?.let {
                // The file is written first, and its absolute path is what goes into the saved
                // state.
                File(context.cacheDir, "card-import-draft.json").apply { writeText(it.toString()) }.absolutePath
            }.orEmpty() },
            restore = { if (it.isBlank()) null else runCatching { JSONObject(File(it).readText()) }.getOrNull() },
        )
    }
    // This flag opens the contact import dialog and is set by the welcome dialog's contacts
    // button.
    val contactImportDelegate = rememberSaveable { mutableStateOf(false) }; var contactImport by contactImportDelegate
    val accountScopeState = vm.accountScope.collectAsStateWithLifecycle(); val accountScope by accountScopeState
    // 계정별 1회 환영 다이얼로그. 표시 여부는 계정 범위 키로 SharedPreferences에 기록한다.
    val welcomePrefs = remember { context.getSharedPreferences("account_welcome", android.content.Context.MODE_PRIVATE) }
    // The state is keyed on the account scope, so switching accounts discards the old welcome
    // state and computes it again from the "account_welcome" preferences.
    val welcomeDelegate = rememberSaveable(accountScope) {
        makeWelcomeState(welcomePrefs, accountScopeState, dataState)
    }; val welcome by welcomeDelegate
    // An account that already has people is recorded as welcomed under its scope key. A blank
    // scope is never written.
    LaunchedEffect(accountScope) {
        if (accountScope.isNotBlank() && data.people.isNotEmpty()) {
            welcomePrefs.edit().putBoolean(accountScope, true).apply()
        }
    }
    // An empty value means no capture. "self" captures the user's own card, and any other
    // non-blank value captures someone else's card.
    val cardCaptureDelegate = rememberSaveable { mutableStateOf("") }; var cardCapture by cardCaptureDelegate
    // The own-card prefill is a JSON string, so it can be saved directly without a custom saver.
    val ownCardPrefillDelegate = rememberSaveable { mutableStateOf("") }; var ownCardPrefill by ownCardPrefillDelegate
    // A JSONObject cannot go into saved state, so this holder uses the cache-file saver above.
    val cardPrefillDelegate = rememberSaveable(stateSaver = cardDraftSaver) { mutableStateOf<JSONObject?>(null) }; var cardPrefill by cardPrefillDelegate
    // A null editId opens the editor for a new person. A non-null editId edits that person.
    val editorDelegate = rememberSaveable { mutableStateOf(false) }; var editor by editorDelegate; val editIdDelegate = rememberSaveable { mutableStateOf<String?>(null) }; var editId by editIdDelegate
    // These dialog flags are remembered only, so an open dialog closes on recreation.
    val relationshipDialogDelegate = remember { mutableStateOf(false) }; var relationshipDialog by relationshipDialogDelegate; val updateDialogDelegate = remember { mutableStateOf(false) }; var updateDialog by updateDialogDelegate
    val removeDialogDelegate = remember { mutableStateOf(false) }; var removeDialog by removeDialogDelegate
    val mergeDialogDelegate = remember { mutableStateOf(false) }; var mergeDialog by mergeDialogDelegate; val resetDialogDelegate = remember { mutableStateOf(false) }; var resetDialog by resetDialogDelegate
    // One snackbar host serves errors, exports and the helper actions, and it is passed down to
    // the body.
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // openUrl shows a snackbar instead of crashing when the link is not HTTPS or nothing opens it.
    val openUrl = DialogOpenUrlRef(context, scope, snack)
    // 계정 기록을 사용자가 고른 JSON 파일로 내보낸다.
    val exportFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        onExportPicked(vm, scope, snack, uri)
    }
    // showSnackbar suspends until the snackbar is dismissed, so the error is cleared only
    // afterwards. A new error restarts the effect and cancels the snackbar being shown.
    LaunchedEffect(error) { error?.let { snack.showSnackbar(it); vm.error.value = null } }
    // 하위 화면에서는 시스템 Back으로 홈으로 돌아간다.
    BackHandler(enabled = route.isNotEmpty()) { route = "" }
    // The two handlers never run together because they depend on whether a route is open. For
    // example, a history of [HOME, PEOPLE] returns to PEOPLE and leaves [HOME]. With an empty
    // history and no route, Back falls through to the system.
    BackHandler(enabled = route.isEmpty() && tabHistory.value.isNotEmpty()) { tab = tabHistory.value.last(); tabHistory.value = tabHistory.value.dropLast(1) }
    Scaffold(
        topBar = {
            Row(
                Modifier.fillMaxWidth().background(Background).statusBarsPadding().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Routes not named in the title mapping, such as "livecards" and "google", show
                // the settings title.
                if (route.isNotEmpty()) {
                    IconButton(onClick = { route = "" }, content = IeumAppSlots.backIcon)
                    Text(
                        when (route) { "memory" -> "관계 기억"; "person" -> "인물 상세"; "card" -> "내 명함"; "note" -> "이야기 기록"; "voice" -> "음성 기록"; else -> "설정" },
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                } else {
                    Box(Modifier.weight(1f)) { BrandWordmark(compact = true) }
                }
                if (route == "person") {
                    // The prefill is cleared first so the editor opens with the stored person
                    // rather than a leftover scanned card.
                    IconButton(onClick = { cardPrefill = null; editId = personId; editor = true }, content = IeumAppSlots.editPersonIcon)
                } else if (route.isEmpty()) {
                    // The top-bar shortcuts to the own card and to settings appear only at the tab
                    // level.
                    OutlinedButton(
                        onClick = { route = "card" },
                        shape = CircleShape,
                        border = BorderStroke(1.dp, Line),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                        content = IeumAppSlots.myCardButton,
                    )
                    IconButton(onClick = { route = "settings" }, content = IeumAppSlots.settingsIcon)
                }
            }
        },
        bottomBar = {
            if (route.isEmpty() && data.initialized) EditorialNavigation(Tab.entries.map { it.label }, Tab.entries.map { it.icon }, tab.ordinal, weather) {
                // The tab change is built as an action object and invoked at once with the chosen
                // entry. Its index matches Tab.entries, which also supplies the labels, the icons
                // and the selected ordinal.
                ChooseTabAction(Tab.entries[it], tabHistory, tabDelegate, personIdDelegate, routeDelegate, scope, snack).invoke()
            }
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Background,
    ) { padding ->
        // The route's screen, the current tab or the start view, drawn inside the scaffold.
        IeumAppBody(
            vm, padding, loadingState, dataState, routeDelegate, busyState, tabDelegate, personIdDelegate,
            chatPersonIdDelegate, recordingIdDelegate, recordingAutoStartDelegate, memoryNoteIdDelegate,
            cardPrefillDelegate, editIdDelegate, editorDelegate, updateDialogDelegate, removeDialogDelegate,
            resetDialogDelegate, mergeDialogDelegate, relationshipDialogDelegate, contactImportDelegate,
            cardCaptureDelegate, ownCardPrefillDelegate, weatherCityDelegate, cityDialogDelegate,
            assistantAutoPrepareDelegate, assistantSettingsDelegate, assistantCardDelegate, briefingDialogDelegate,
            assistantFeedState, connectedState, liveStatus, accountScopeState, snack, scope, context,
            chatConversation, exportFile,
        )
    }
    // The welcome appears only after the permission intro has been dismissed. All three exits call
    // finishWelcome, and only the contacts button also opens the import dialog.
    if (welcome && permissionIntroFinished) AlertDialog(onDismissRequest = { finishWelcome(welcomePrefs, accountScopeState, welcomeDelegate) }, confirmButton = {
        TextButton(onClick = { finishWelcome(welcomePrefs, accountScopeState, welcomeDelegate); contactImport = true }, content = IeumAppSlots.welcomeContactsLabel)
    }, dismissButton = { TextButton(onClick = { finishWelcome(welcomePrefs, accountScopeState, welcomeDelegate) }, content = IeumAppSlots.welcomeManualLabel) }, title = IeumAppSlots.welcomeTitle,
        text = IeumAppSlots.welcomeText,
    )
    // The dialog exists while a card is selected. Its person and chat actions receive the card
    // holder so they can close the dialog while navigating.
    assistantCard?.let { card ->
        AssistantCardDialog(
            card = card,
            busy = busy,
            dismiss = { assistantCard = null },
            prepare = vm::prepareAssistant,
            save = vm::saveAssistantDraft,
            person = { openPersonFromAssistant(card, assistantCardDelegate, personIdDelegate, routeDelegate) },
            source = openUrl,
            chat = { draft ->
                askAssistantAboutItem(card, chatConversation, dataState, chatPersonIdDelegate, assistantCardDelegate, routeDelegate, tabDelegate, draft)
            },
            autoPrepare = assistantAutoPrepare,
            completeTask = vm::completeAssistantTask,
        )
    }
    // Opening a person from the briefing closes the briefing first and then sets the route.
    if (briefingDialog) {
        HomeBriefingDialog(
            feed = assistantFeed,
            people = data.people,
            dismiss = { briefingDialog = false },
            person = { profileId ->
                briefingDialog = false
                openPerson(personIdDelegate, routeDelegate, profileId)
            },
            source = openUrl,
            chat = {
                startBriefingChat(chatConversation, briefingDialogDelegate, chatPersonIdDelegate, routeDelegate, tabDelegate)
            },
        )
    }
    // This dialog saves assistant preferences through the ViewModel and stays open until it is
    // dismissed.
    if (assistantSettings) {
        AssistantSettingsDialog(
            feed = assistantFeed,
            people = data.people,
            busy = busy,
            dismiss = { assistantSettings = false },
            save = vm::setAssistantPreferences,
        )
    }
    if (cityDialog) {
        // Choosing a city goes through one helper, which receives the city, reload and dialog
        // holders.
        WeatherCityDialog(
            city = weatherCity,
            choose = { next ->
                // 앱을 다시 열어도 유지되도록 SharedPreferences에 저장하고 날씨를 다시 불러온다.
                saveWeatherCity(weatherPrefs, weatherCityDelegate, weatherReloadDelegate, cityDialogDelegate, next)
            },
            dismiss = { cityDialog = false },
        )
    }
    if (contactImport) {
        // The dialog gets the current data so it can compare contacts against existing people. The
        // actual import runs in the helper, which can change the route and tab.
        ContactImportDialog(
            appData = data,
            busy = busy,
            onDismiss = { contactImport = false },
            onImport = { contacts, choices, fields, overwrite ->
                importContacts(vm, contactImportDelegate, routeDelegate, tabDelegate, scope, snack, contacts, choices, fields, overwrite)
            },
        )
    }
    if (cardCapture.isNotBlank()) {
        // own is derived from the capture mode, so "self" uses the own-card extractor and any
        // other mode uses the general card extractor.
        val own = cardCapture == "self"
        // 내 명함이면 내 명함 추출기를, 아니면 일반 명함 추출기를 제공한다.
        CompositionLocalProvider(LocalCardExtractor provides if (own) vm::extractOwnCard else vm::extractCard) {
            BusinessCardCaptureDialog(
                dismiss = { cardCapture = "" },
                forOwnCard = own,
                onExtracted = { draft ->
                    if (own) {
                        // The draft is rebuilt from selected fields. optJSONObject and
                        // optJSONArray return null for missing keys, and put with null drops that
                        // key. The new requestId makes each prefill string distinct.
                        ownCardPrefill = JSONObject()
                            .put("fields", draft.optJSONObject("fields"))
                            .put("rawText", draft.optString("rawText"))
                            .put("warnings", draft.optJSONArray("warnings"))
                            .put("requestId", newId())
                            .toString()
                        route = "card"
                    } else {
                        // A scanned card of someone else opens the editor as a new person, with
                        // the draft as its prefill.
                        cardPrefill = draft; editId = null; editor = true
                    }
                    cardCapture = ""
                },
            )
        }
    }
    // Closing the editor also clears the prefill, so a later edit does not reuse the scanned
    // draft.
    if (editor) PersonEditor(data, editId, busy, { editor = false; cardPrefill = null }, cardPrefill,
        { person, photoBase64, liveToken, liveVersion ->
            // The scanned photo and live-card token of the prefill are saved with the person; the
            // detail page opens once the save succeeds.
            savePersonWithPrefill(vm, cardPrefillDelegate, editorDelegate, personIdDelegate, routeDelegate, person, photoBase64, liveToken, liveVersion)
        })
    // The relation dialog stays open until its save helper closes it.
    if (relationshipDialog) RelationEditor(data, busy, { relationshipDialog = false }, { relation ->
        saveRelationshipFromDialog(vm, relationshipDialogDelegate, scope, snack, relation)
    })
    if (updateDialog) UpdateEditor(data, personId, busy, { updateDialog = false }, { update ->
        // Like the relation dialog, this closes once the save succeeds.
        saveUpdateFromDialog(vm, updateDialogDelegate, scope, snack, update)
    })
    // The merge dialog shows only when a person is selected. That person is passed as the merge
    // source.
    if (mergeDialog) personId?.let { merge -> MergePersonDialog(
        data = data,
        sourceId = merge,
        busy = busy,
        preview = vm::previewMerge,
        save = { source, target, revision, fields, requestId ->
            mergePeopleAndOpen(vm, mergeDialogDelegate, personIdDelegate, chatPersonIdDelegate, routeDelegate, scope, snack, source, target, revision, fields, requestId)
        },
        dismiss = { mergeDialog = false },
    ) }
    // The confirm button is disabled while the ViewModel is busy, so a deletion cannot start while
    // another operation is still running.
    if (removeDialog) AlertDialog(onDismissRequest = { removeDialog = false }, confirmButton = {
        TextButton(
            onClick = {
                deletePersonFromDialog(personIdDelegate, vm, removeDialogDelegate, routeDelegate, scope, snack)
            },
            enabled = !busy,
            content = IeumAppSlots.removePersonConfirmLabel,
        )
    }, dismissButton = { TextButton(onClick = { removeDialog = false }, content = IeumAppSlots.removePersonCancelLabel) },
    title = IeumAppSlots.removePersonTitle,
    text = IeumAppSlots.removePersonText)
    // Navigation and selection are reset once clearAll has finished.
    if (resetDialog) AlertDialog(onDismissRequest = { resetDialog = false }, confirmButton = {
        TextButton(onClick = {
            clearAllData(vm, resetDialogDelegate, routeDelegate, personIdDelegate, chatPersonIdDelegate, tabDelegate)
        }, enabled = !busy, content = IeumAppSlots.resetConfirmLabel)
    }, dismissButton = { TextButton(onClick = { resetDialog = false }, content = IeumAppSlots.resetCancelLabel) },
    title = { Text(if (connected) "계정의 모든 기록을 삭제할까요?" else "이 기기의 기록을 모두 지울까요?") },
    text = { Text(if (connected) "연결된 계정의 모든 인맥과 명함이 계정에서도 삭제됩니다. 되돌릴 수 없습니다." else "샘플을 포함한 모든 인맥과 명함이 삭제돼요. 되돌릴 수 없습니다.") })
}
