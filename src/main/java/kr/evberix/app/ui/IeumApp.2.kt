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

/**
 * Root screen. It shows a spinner while loading and the login entry while disconnected. Otherwise
 * it routes by `route`: an empty string shows the bottom tabs, and any other value shows a
 * full-screen sub-page.
 */
@Composable
private fun IeumAppContent(vm: IeumViewModel) {
    val data by vm.data.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val connected by vm.connected.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val liveStatus by vm.liveCards.collectAsStateWithLifecycle()
    val assistantFeed by vm.assistantFeed.collectAsStateWithLifecycle()
    val incomingCard by vm.incomingCard.collectAsStateWithLifecycle()
    val incomingGoogle by vm.incomingGoogle.collectAsStateWithLifecycle()
    // Returning early here means nothing below is composed while loading, so no effect, dialog or
    // saved navigation state exists yet.
    if (loading) {
        Box(Modifier.fillMaxSize().background(background)) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        return
    }
    // 권한 안내를 한 번 마쳤는지 기억해 두고, 환영 다이얼로그는 그 뒤에만 띄운다.
    var permissionIntroFinished by rememberSaveable { mutableStateOf(false) }
    // This is composed before the connection check, so the permission prompt also appears over the
    // login screen.
    AppPermissionsPrompt(onFinished = { permissionIntroFinished = true })
    if (!connected) {
        Box(Modifier.fillMaxSize().background(background)) {
            LoginEntry(vm)
        }
        return
    }
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    var route by rememberSaveable { mutableStateOf("") }
    // Keyed on data.initialized, so an incoming card that arrives before the data is ready still
    // opens live cards once loading finishes.
    LaunchedEffect(incomingCard, connected, data.initialized) {
        if (incomingCard.isNotBlank() && data.initialized) route = if (connected) "livecards" else "settings"
    }
    // Refreshes on every resume. Nothing needs undoing on pause, so the pause block is empty.
    LifecycleResumeEffect(connected, loading) {
        if (connected && !loading) vm.refresh()
        onPauseOrDispose {}
    }
    // 앱이 STARTED 상태인 동안에만 준비 작업을 반복한다.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle too, so a new owner restarts the loop. prepare() is cancelled on stop and
    // called again on each return to STARTED.
    LaunchedEffect(connected, loading, lifecycle) {
        if (connected && !loading) lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            vm.prepare()
        }
    }
    LaunchedEffect(incomingGoogle, connected) {
        if (incomingGoogle && connected) {
            route = "google"
            // Clearing the flag makes the Google route a one-shot jump. Without it, every rerun of
            // this effect would force the route back to "google".
            vm.incomingGoogle.value = false
        }
    }
    var memoryNoteId by rememberSaveable { mutableStateOf<String?>(null) }
    var recordingId by rememberSaveable { mutableStateOf<String?>(null) }
    var recordingAutoStart by rememberSaveable { mutableStateOf(false) }
    var personId by rememberSaveable { mutableStateOf<String?>(null) }
    var chatPersonId by rememberSaveable { mutableStateOf<String?>(null) }
    // These plain remember values, and the ChatConversation, are lost on recreation. Only the
    // rememberSaveable ones survive.
    val chatConversation = remember { ChatConversation() }
    var assistantCard by remember { mutableStateOf<AssistantCard?>(null) }
    var briefingDialog by remember { mutableStateOf(false) }
    var assistantSettings by remember { mutableStateOf(false) }
    var assistantAutoPrepare by remember { mutableStateOf(false) }
    // 홈 날씨 위젯 상태. 도시는 로컬 SharedPreferences에 영속한다.
    // reload는 날씨 재조회를 트리거하는 카운터다.
    val context = LocalContext.current
    val weatherPrefs = remember { context.getSharedPreferences("weather", android.content.Context.MODE_PRIVATE) }
    // Falls back to "seoul" when no city has been stored yet.
    var weatherCity by rememberSaveable { mutableStateOf(weatherPrefs.getString("city", "seoul") ?: "seoul") }
    // Incrementing this reloads the weather even when the city string has not changed.
    var weatherReload by remember { mutableIntStateOf(0) }
    var cityDialog by remember { mutableStateOf(false) }
    val weather by rememberWeather(weatherCity, weatherReload)
    // Rerun when init completes and whenever the app moves between home and a sub-route.
    DisposableEffect(data.initialized, route.isEmpty()) {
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
        // A null draft is saved as an empty string. Only one draft file exists, so each save
        // overwrites the previous one.
        Saver<JSONObject?, String>(
            save = { it?.let {
                File(context.cacheDir, "card-import-draft.json").apply { writeText(it.toString()) }.absolutePath
            }.orEmpty() },
            restore = { if (it.isBlank()) null else runCatching { JSONObject(File(it).readText()) }.getOrNull() },
        )
    }
    var contactImport by rememberSaveable { mutableStateOf(false) }
    val accountScope by vm.accountScope.collectAsStateWithLifecycle()
    // 계정별 1회 환영 다이얼로그. 표시 여부는 계정 범위 키로 SharedPreferences에 기록한다.
    val welcomePrefs = remember { context.getSharedPreferences("account_welcome", android.content.Context.MODE_PRIVATE) }
    // Recomputed per account. The dialog is shown only for a non-blank account with no people that
    // has never been marked as welcomed.
    var welcome by rememberSaveable(accountScope) {
        mutableStateOf(accountScope.isNotBlank() && data.people.isEmpty() && !welcomePrefs.getBoolean(accountScope, false))
    }
    LaunchedEffect(accountScope) {
        // An account that already has people is marked as welcomed, so the dialog never appears
        // for it later.
        if (accountScope.isNotBlank() && data.people.isNotEmpty()) {
            welcomePrefs.edit().putBoolean(accountScope, true).apply()
        }
    }
    fun finishWelcome() {
        // The flag is persisted before hiding, so dismissing by any path keeps the dialog from
        // returning for this account.
        welcomePrefs.edit().putBoolean(accountScope, true).apply()
        welcome = false
    }
    // An empty string means no capture. "self" captures the user's own card, and "card" captures
    // someone else's.
    var cardCapture by rememberSaveable { mutableStateOf("") }
    var ownCardPrefill by rememberSaveable { mutableStateOf("") }
    var cardPrefill by rememberSaveable(stateSaver = cardDraftSaver) { mutableStateOf<JSONObject?>(null) }
    var editor by rememberSaveable { mutableStateOf(false) }; var editId by rememberSaveable { mutableStateOf<String?>(null) }
    var relationshipDialog by remember { mutableStateOf(false) }; var updateDialog by remember { mutableStateOf(false) }
    var removeDialog by remember { mutableStateOf(false) }
    var mergeDialog by remember { mutableStateOf(false) }; var resetDialog by remember { mutableStateOf(false) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    fun openUrl(url: String) {
        // startActivity throws when no app can handle the link. The failure is shown as a snackbar
        // instead of crashing.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { scope.launch { snack.showSnackbar("링크를 열 수 없습니다.") } }
    }
    fun openPerson(id: String) {
        personId = id
        route = "person"
    }
    // 계정 기록을 사용자가 고른 JSON 파일로 내보낸다.
    val exportFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri != null) scope.launch {
            snack.showSnackbar(if (vm.exportTo(uri)) "백업 파일을 저장했습니다." else "백업 파일을 저장하지 못했습니다.")
        }
    }
    // Clearing the error after it is shown lets the same message trigger this effect again later.
    LaunchedEffect(error) { error?.let { snack.showSnackbar(it); vm.error.value = null } }
    // 하위 화면에서는 시스템 Back으로 홈으로 돌아간다.
    BackHandler(enabled = route.isNotEmpty()) { route = "" }
    Scaffold(
        topBar = {
            Row(
                Modifier.fillMaxWidth().background(background).statusBarsPadding().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (route.isNotEmpty()) {
                    IconButton(onClick = { route = "" }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로") }
                    Text(
                        when (route) { "memory" -> "관계 기억"; "person" -> "인물 상세"; "card" -> "내 명함"; "note" -> "이야기 기록"; "voice" -> "음성 기록"; else -> "설정" },
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                } else {
                    Box(Modifier.weight(1f)) { BrandWordmark(compact = true) }
                }
                if (route == "person") {
                    // Clearing the scan draft makes the editor load the stored person instead of a
                    // leftover captured card.
                    IconButton(onClick = { cardPrefill = null; editId = personId; editor = true }) { Icon(Icons.Filled.Edit, "편집") }
                } else if (route.isEmpty()) {
                    OutlinedButton(
                        onClick = { route = "card" },
                        shape = CircleShape,
                        border = BorderStroke(1.dp, line),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    ) { Text("내 명함") }
                    IconButton(onClick = { route = "settings" }) { Icon(Icons.Filled.Settings, "설정") }
                }
            }
        },
        bottomBar = {
            if (route.isEmpty() && data.initialized) BottomTabs(tab = tab, weather = weather, onTab = { tab = it })
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = background,
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Any unknown route value other than the ones listed falls through to the tab content.
            when (route) {
                "card" -> OwnCardScreen(
                    vm = vm,
                    data = data,
                    busy = busy,
                    prefill = ownCardPrefill,
                    onCapture = { cardCapture = "self" },
                    onPrefillConsumed = { ownCardPrefill = "" },
                )
                "google" -> GoogleIntegrationDialog(connected, busy, vm::linkGoogle, { scope.launch { snack.showSnackbar(it) } }, vm::unlinkGoogle)
                "memory" -> MemoryScreen(data, busy, { vm.summary(it) }, { vm.graph(it) }, { before, candidate -> vm.resolveAmbiguity(before, candidate) })
                "settings" -> SettingsScreen(
                    data = data,
                    connected = connected,
                    busy = busy,
                    weatherCity = weatherCity,
                    onCity = { cityDialog = true },
                    onAssistantSettings = { assistantAutoPrepare = false; assistantSettings = true },
                    onBriefing = { briefingDialog = true },
                    onCaptureOwnCard = { cardCapture = "self" },
                    onCaptureCard = { cardCapture = "card" },
                    onAddPerson = { editId = null; cardPrefill = null; editor = true },
                    onContactImport = { contactImport = true },
                    onExport = { exportFile.launch("ieum-$accountScope.json") },
                    onReset = { resetDialog = true },
                    onOpenLink = ::openUrl,
                )
                "voice" -> VoiceRecordingScreen(
                    vm = vm,
                    recordingId = recordingId,
                    autoStart = recordingAutoStart,
                    onDone = {
                        recordingAutoStart = false
                        recordingId = null
                        route = ""
                    },
                )
                "note" -> MemoryNoteScreen(vm, data, memoryNoteId, busy) { memoryNoteId = null; route = "" }
                "livecards" -> LiveCardsScreen(
                    status = liveStatus,
                    people = data.people,
                    onBack = { route = "" },
                    onVisit = ::openPerson,
                )
                "person" -> { val p = data.people.firstOrNull { it.id == personId }; if (p == null) Empty("인물을 찾을 수 없습니다.") else PersonDetail(
                    data = data,
                    person = p,
                    busy = busy,
                    onEdit = { editId = p.id; cardPrefill = null; editor = true },
                    onUpdate = { updateDialog = true },
                    onRelation = { relationshipDialog = true },
                    onMerge = { mergeDialog = true },
                    onRemove = { removeDialog = true },
                    onChat = { chatPersonId = p.id; chatConversation.reset(); assistantCard = null; tab = Tab.CHAT; route = "" },
                    onNote = { memoryNoteId = null; route = "note" },
                    onVoice = { recordingId = null; recordingAutoStart = true; route = "voice" },
                    onAssistant = { assistantAutoPrepare = true; assistantSettings = true },
                ) }
                else -> when (tab) {
                    Tab.HOME -> HomeScreen(
                        vm = vm,
                        data = data,
                        loading = loading,
                        busy = busy,
                        liveStatus = liveStatus,
                        feed = assistantFeed,
                        weatherCity = weatherCity,
                        onCity = { cityDialog = true },
                        onBriefing = { briefingDialog = true },
                        onAssistantCard = { assistantCard = it },
                        onOpenPerson = ::openPerson,
                        onOpenLink = ::openUrl,
                        onLiveCards = { route = "livecards" },
                        onVoice = { recordingId = null; recordingAutoStart = true; route = "voice" },
                    )
                    Tab.PEOPLE -> PeopleScreen(
                        data = data,
                        busy = busy,
                        onOpen = ::openPerson,
                        onAdd = { editId = null; cardPrefill = null; editor = true },
                        onImport = { contactImport = true },
                    )
                    Tab.CHAT -> PersonChatScreen(vm, data, busy, chatConversation, chatPersonId, onOpenPerson = ::openPerson) { chatPersonId = null }
                    else -> {}
                }
            }
        }
    }
    // Waits for the permission intro, so the two never stack on first launch.
    if (welcome && permissionIntroFinished) AlertDialog(onDismissRequest = ::finishWelcome, confirmButton = {
        TextButton(onClick = { finishWelcome(); contactImport = true }) { Text("확인") }
    }, dismissButton = { TextButton(onClick = ::finishWelcome) { Text("나중에") } }, title = { Text("대화 친구를 선택해요") }, text = {
        Text("연락처를 불러오면 인맥과 명함을 바로 정리할 수 있어요. 나중에 설정에서도 불러올 수 있어요.")
    })
    assistantCard?.let { card ->
        AssistantCardDialog(
            card = card,
            busy = busy,
            onDismiss = { assistantCard = null },
            onPrepare = vm::prepareAssistant,
            onSave = vm::saveAssistantDraft,
            onOpenPerson = {
                assistantCard = null
                personId = card.personId
                route = "person"
            },
            onOpenLink = ::openUrl,
            onChat = { draft ->
                assistantCard = null
                chatPersonId = data.people.firstOrNull { it.id == card.personId }?.id
                chatConversation.start(draft)
                tab = Tab.CHAT
                route = ""
            },
            autoPrepare = assistantAutoPrepare,
            onComplete = vm::completeAssistantTask,
        )
    }
    if (briefingDialog) {
        HomeBriefingDialog(
            feed = assistantFeed,
            people = data.people,
            onDismiss = { briefingDialog = false },
            onOpenPerson = { profileId ->
                briefingDialog = false
                openPerson(profileId)
            },
            onOpenLink = ::openUrl,
            onOpenChat = {
                briefingDialog = false
                chatPersonId = null
                chatConversation.reset()
                tab = Tab.CHAT
                route = ""
            },
        )
    }
    if (assistantSettings) {
        AssistantSettingsDialog(
            feed = assistantFeed,
            people = data.people,
            busy = busy,
            onDismiss = { assistantSettings = false },
            onChange = vm::setAssistantPreferences,
        )
    }
    if (cityDialog) {
        WeatherCityDialog(
            city = weatherCity,
            onSubmit = { next ->
                // 앱을 다시 열어도 유지되도록 SharedPreferences에 저장하고 날씨를 다시 불러온다.
                weatherPrefs.edit().putString("city", next).apply()
                weatherCity = next
                weatherReload++
                cityDialog = false
            },
            onDismiss = { cityDialog = false },
        )
    }
    if (contactImport) {
        ContactImportDialog(
            appData = data,
            connected = connected,
            busy = busy,
            onDismiss = { contactImport = false },
            onImport = { rows, labels, hidden, blocked ->
                vm.importContacts(rows, labels, hidden, blocked) {
                    contactImport = false
                    // Switches to the home tab only when no sub-route is open, so an open sub-page
                    // is not replaced.
                    if (route.isEmpty()) tab = Tab.HOME
                    scope.launch {
                        snack.showSnackbar(
                            "연락처 확인 접수 ${it.matched}건 · 참여 제안 ${it.offered}건 · 기존 참여 ${it.alreadyParticipating}건 · 차단 제외 ${it.blocked}건",
                        )
                    }
                }
            },
        )
    }
    if (cardCapture.isNotBlank()) {
        val own = cardCapture == "self"
        // 내 명함이면 내 명함 추출기를, 아니면 일반 명함 추출기를 제공한다.
        CompositionLocalProvider(LocalCardExtractor provides if (own) vm::extractOwnCard else vm::extractCard) {
            BusinessCardCaptureDialog(
                onDismiss = { cardCapture = "" },
                ownCard = own,
                onDraft = { draft ->
                    if (own) {
                        // A fresh requestId makes every capture produce a distinct prefill string,
                        // even when two scans yield identical fields.
                        ownCardPrefill = JSONObject()
                            .put("fields", draft.optJSONObject("fields"))
                            .put("rawText", draft.optString("rawText"))
                            .put("warnings", draft.optJSONArray("warnings"))
                            .put("requestId", newId())
                            .toString()
                        route = "card"
                    } else {
                        // Another person's card opens the editor as a new person, prefilled from
                        // the draft.
                        cardPrefill = draft; editId = null; editor = true
                    }
                    cardCapture = ""
                },
            )
        }
    }
    // Dismissing drops the draft, so the next editor opening starts without it.
    if (editor) PersonEditor(data, editId, busy, { editor = false; cardPrefill = null }, cardPrefill,
        { person ->
            vm.savePerson(person)
            // Navigation does not wait for savePerson. The detail page opens straight away on the
            // saved person's id.
            editor = false
            cardPrefill = null
            personId = person.id
            route = "person"
        })
    if (relationshipDialog) RelationEditor(data, busy, { relationshipDialog = false }, { relation ->
        vm.saveRelation(relation) {
            relationshipDialog = false
            scope.launch { snack.showSnackbar("관계 저장이 접수됐습니다.") }
        }
    })
    if (updateDialog) UpdateEditor(data, personId, busy, { updateDialog = false }, { update ->
        vm.addUpdate(update) { scope.launch { snack.showSnackbar("이야기 저장이 접수됐습니다.") } }
        // Unlike the relation dialog, this closes immediately instead of waiting for the add
        // callback.
        updateDialog = false
    })
    // The merge dialog is shown only while a person is selected.
    if (mergeDialog) personId?.let { merge -> MergePersonDialog(
        appData = data,
        personId = merge,
        busy = busy,
        onPreview = vm::previewMerge,
        onAccept = { target, source, _, fields, name ->
            vm.mergePeople(target, source, fields, name) {
                mergeDialog = false
                personId = target
                // A chat pointing at the person merged away follows them to the merge target.
                if (chatPersonId == source) chatPersonId = target
                route = "person"
                scope.launch { snack.showSnackbar("인물을 합쳤습니다.") }
            }
        },
        onDismiss = { mergeDialog = false },
    ) }
    if (removeDialog) AlertDialog(onDismissRequest = { removeDialog = false }, confirmButton = {
        TextButton(
            onClick = {
                personId?.let { id ->
                    vm.removePerson(id) {
                        removeDialog = false
                        // Clearing the id keeps the person route from trying to show the removed
                        // entry.
                        personId = null
                        route = ""
                        scope.launch { snack.showSnackbar("인물을 삭제했습니다.") }
                    }
                }
            },
            enabled = !busy,
        ) { Text("삭제") }
    }, dismissButton = { TextButton(onClick = { removeDialog = false }) { Text("취소") } },
    title = { Text("이 인물을 삭제할까요?") },
    text = { Text("이 인물과 관련된 기록이 모두 삭제됩니다.") })
    // Navigation and selection are reset right after resetAll is called, without waiting for it to
    // finish.
    if (resetDialog) AlertDialog(onDismissRequest = { resetDialog = false }, confirmButton = {
        TextButton(onClick = {
            vm.resetAll()
            resetDialog = false
            route = ""; personId = null; chatPersonId = null; tab = Tab.HOME
        }, enabled = !busy) { Text("삭제") }
    }, dismissButton = { TextButton(onClick = { resetDialog = false }) { Text("취소") } },
    title = { Text(if (connected) "계정의 모든 기록을 삭제할까요?" else "이 기기의 기록을 모두 지울까요?") },
    text = { Text(if (connected) "연결된 계정의 모든 인맥과 명함이 계정에서도 삭제됩니다. 되돌릴 수 없습니다." else "샘플을 포함한 모든 인맥과 명함이 삭제돼요. 되돌릴 수 없습니다.") })
}
