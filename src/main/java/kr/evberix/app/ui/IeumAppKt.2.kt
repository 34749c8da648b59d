package kr.evberix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import java.time.LocalDate
import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.AssistantCard
import kr.evberix.app.domain.AssistantFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Body drawn inside the app scaffold: shows the loading view, the start view while no data
// is set up, or the screen for the current route, falling back to the current tab.
@Composable
internal fun ieumAppBody(
    vm: IeumViewModel,
    padding: PaddingValues,
    loading: State<Boolean>,
    data: State<AppData>,
    route: MutableState<String>,
    busy: State<Boolean>,
    tab: MutableState<Tab>,
    personId: MutableState<String?>,
    chatPersonId: MutableState<String?>,
    recordingId: MutableState<String>,
    recordingAutoStart: MutableState<Boolean>,
    memoryNoteId: MutableState<String?>,
    cardPrefill: MutableState<String?>,
    editId: MutableState<String?>,
    editor: MutableState<Boolean>,
    updateDialog: MutableState<Boolean>,
    removeDialog: MutableState<Boolean>,
    resetDialog: MutableState<Boolean>,
    mergeDialog: MutableState<Boolean>,
    relationshipDialog: MutableState<Boolean>,
    contactImport: MutableState<Boolean>,
    cardCapture: MutableState<String>,
    ownCardPrefill: MutableState<String>,
    weatherCity: MutableState<Int>,
    cityDialog: MutableState<Boolean>,
    assistantAutoPrepare: MutableState<Boolean>,
    assistantSettings: MutableState<Boolean>,
    assistantCard: MutableState<AssistantCard?>,
    briefingDialog: MutableState<Boolean>,
    assistantFeed: State<AssistantFeed>,
    connected: State<Boolean>,
    liveStatus: State<JSONObject>,
    accountScope: State<String>,
    snack: SnackbarHostState,
    scope: CoroutineScope,
    context: Context,
    chatConversation: ChatConversation,
    exportFile: ManagedActivityResultLauncher<String, Uri?>,
) {
        // Opens a link in another app; a snackbar reports when none can handle it.
        fun openUrl(url: String) {
            // startActivity throws when no installed app handles ACTION_VIEW for the URI.
            // runCatching turns that into the snackbar instead of letting the exception escape the
            // click handler.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
            }.onFailure {
                // showSnackbar suspends until the snackbar is dismissed, so it runs in its own
                // coroutine and the caller returns at once.
                scope.launch {
                    snack.showSnackbar("브라우저를 열 수 없어요.")
                }
            }
        }

        // imePadding shrinks the box above the on-screen keyboard, so fields near the bottom stay
        // visible while typing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding(),
        ) {
            // Loading takes precedence over every route, settings included.
            if (loading.value) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (!data.value.initialized && route.value != "settings") {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(25.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    PageTitle(
                        "좋은 인연을,\n가까이.",
                        "사람과 만남, 다음 약속을 연결하는 나의 관계 노트",
                    )
                    Spacer(Modifier.height(28.dp))
                    ScenicImage(height = 180.dp)
                    Spacer(Modifier.height(25.dp))
                    // The start buttons are disabled while busy, so contact import or initialize
                    // cannot be started a second time while a task is running.
                    PrimaryButton(
                        "휴대폰 연락처로 시작하기",
                        Icons.Outlined.Contacts,
                        !busy.value,
                    ) { contactImport.value = true }
                    Spacer(Modifier.height(10.dp))
                    // initialize(false) starts with no records and initialize(true) loads the
                    // on-device demo, matching the button texts.
                    OutlinedButton(
                        onClick = { vm.initialize(false) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 54.dp),
                        enabled = !busy.value) { Text("빈 복사본으로 시작") }
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(
                        onClick = { vm.initialize(true) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                        enabled = !busy.value) { Text("내 기기 데모 둘러보기") }
                    TextButton({ route.value = "settings" }) { Text("서버에 연결해 시작") }
                    Text(
                        "기록은 이 기기에 저장돼요. 샘플은 실제 인맥과 구분되며 설정에서 모두 지울 수 있어요.",
                        modifier = Modifier.padding(top = 15.dp),
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // The lookup gives null when personId is null or names an id no longer in people.
                // The "person" route then shows the empty state instead of PersonScreen.
                val person =
                    data.value.people.firstOrNull { it.id == personId.value }
                when (route.value) {
                    "google" -> GoogleAgentScreen(vm, ::openUrl)
                    "memory" -> RelationshipMemoryScreen(
                        vm = vm,
                        data = data.value,
                        personId = personId.value,
                        selectedNoteId = memoryNoteId.value,
                        busy = busy.value) {
                            // Picking an entry from the memory screen opens that person's page.
                            personId.value = it
                            route.value = "person"
                        }
                    "voice" -> key(accountScope.value) {
                        RecordingScreen(
                            data = data.value,
                            accountScope = accountScope.value,
                            busy = busy.value,
                            personId = personId.value,
                            recordingId = recordingId.value,
                            autoStart = recordingAutoStart.value,
                            onTranscribe = vm::transcribeRecording,
                            onSaveRecording = vm::saveRecording,
                            onDeleteRecording = vm::deleteRecording,
                            onAttachPerson = {
                                personId.value = it
                                route.value = "person"
                                scope.launch {
                                    snack.showSnackbar("전체 전사문과 메모를 인맥에 연결했어요.")
                                }
                            },
                            onContinueTextNote = { route.value = "note" },
                            onCorrectWord = { a, b -> vm.addAlias(a, b) })
                    }
                    "note" -> NoteScreen(
                        data = data.value,
                        initialPersonId = personId.value,
                        busy = busy.value,
                        onPersonChanged = {
                            personId.value = it
                        },
                        onStartRecording = {
                            recordingId.value = ""
                            recordingAutoStart.value = true
                            route.value = "voice"
                        },
                        onSave = { person, date, place, type, content, followUp ->
                            val saved = vm.saveNote(person, date, place, type, content,
                                followUp)
                            if (saved) {
                                // Navigation happens only when saveNote reports success. On
                                // failure the note screen stays up with its input.
                                personId.value = person
                                route.value = "person"
                                scope.launch {
                                    snack.showSnackbar(
                                        "기록을 저장하고 후속 업데이트를 검토함에 추가했어요.")
                                }
                            }
                        },
                        onMessage = { scope.launch { snack.showSnackbar(it) } })
                    "person" -> if (person != null) {
                        // onChat sets chatPersonId before clearing the route and switching to the
                        // chat tab. ChatScreen then opens on this person rather than the one
                        // chosen earlier.
                        PersonScreen(
                            data = data.value,
                            person = person,
                            onRecording = {
                                recordingId.value = it
                                recordingAutoStart.value = false
                                route.value = "voice"
                            },
                            onChat = {
                                chatPersonId.value = person.id
                                route.value = ""
                                tab.value = Tab.CHAT
                            },
                            onDeleteNote = vm::deleteNote,
                            onOpenLink = ::openUrl,
                            onVoice = {
                                recordingId.value = ""
                                recordingAutoStart.value = false
                                route.value = "voice"
                            },
                            onMemory = {
                                memoryNoteId.value = it
                                route.value = "memory"
                            },
                            onMerge = {
                                if (connected.value) mergeDialog.value = true
                                else scope.launch {
                                    // Merging needs a server connection. While disconnected, a
                                    // hint is shown instead of the merge dialog.
                                    snack.showSnackbar(
                                        "설정에서 서버 계정에 연결한 뒤 병합할 수 있어요.")
                                }
                            },
                            onRemoveMerge = { removeDialog.value = true },
                            onUpdate = { updateDialog.value = true },
                        )
                    } else {
                        // This covers stale ids as well as a null personId.
                        EmptyState("인물을 찾지 못했어요.", Icons.Outlined.PersonOutline)
                    }
                    "card" -> CardScreen(
                        card = data.value.card,
                        busy = busy.value,
                        onSave = { updated, onSaved ->
                            vm.saveCard(updated)
                            onSaved()
                            scope.launch {
                                // The snackbar is shown once vm.saveCard returns and onSaved has
                                // been called.
                                snack.showSnackbar("내 명함을 저장했어요.")
                            }
                        },
                        onMessage = { scope.launch { snack.showSnackbar(it) } },
                        connectCommand = liveStatus.value.optString("url"),
                        onConnectServer = {
                            route.value =
                                if (connected.value) "livecards" else "settings"
                        },
                        onCaptureCard = { cardCapture.value = "self" },
                        generatedCard = ownCardPrefill.value
                            .takeIf(String::isNotBlank)
                            ?.let(::JSONObject),
                        onClearGeneratedCard = { ownCardPrefill.value = "" },
                    )
                    "livecards" -> LiveCardsScreen(vm)
                    "settings" -> SettingsScreen(
                        vm = vm,
                        demo = data.value.demo,
                        onReset = { resetDialog.value = true },
                        onExport = { exportFile.launch("saix-${LocalDate.now()}.json") },
                        onImportContacts = { contactImport.value = true },
                        onOpenWeatherCities = { cityDialog.value = true },
                        weatherCityName = getWeatherCities().getOrElse(
                            weatherCity.value) { "서울" },
                        onOpenLiveCards = { route.value = "livecards" },
                        onOpenGoogleAgent = { route.value = "google" },
                    )
                    else -> when (tab.value) {
                        // Any route not matched above, including the empty string, shows the
                        // current tab. Tab-only callbacks such as onOpenChat work only because the
                        // route is already unmatched when they run. Paths that leave a named route
                        // clear it first, as onChat does.
                        Tab.HOME -> HomeScreen(
                            data = data.value,
                            onPerson = {
                                personId.value = it
                                route.value = "person"
                            },
                            onAdd = {
                                cardPrefill.value = null
                                editId.value = null
                                editor.value = true
                            },
                            onOwnCard = { route.value = "card" },
                            onVoice = {
                                personId.value = null
                                recordingId.value = ""
                                recordingAutoStart.value = false
                                route.value = "voice"
                            },
                            onOpenChat = { tab.value = Tab.CHAT },
                            onOpenUpdates = { tab.value = Tab.UPDATES },
                            onOpenPerson = { vm.openPersonProfile(it) },
                            onCapture = { cardCapture.value = "person" },
                            assistantFeed = assistantFeed.value,
                            onAssistantCard = {
                                assistantAutoPrepare.value = false
                                assistantCard.value = it
                            },
                            onAssistantPrepare = { vm.autoPrepareAssistant(it) },
                            onAssistantSettings = { assistantSettings.value = true },
                            onAssistantRefresh = { vm.refreshAssistantFeed() },
                            onAssistantAuto = {
                                assistantAutoPrepare.value = true
                                assistantCard.value = it
                            },
                            onOpenBriefing = { briefingDialog.value = true },
                        )
                        // Clearing cardPrefill and editId before opening the editor keeps it from
                        // reusing a prefill or edit target left by an earlier open, such as one
                        // from HomeScreen.
                        Tab.PEOPLE -> PeopleScreen(
                            people = data.value.people,
                            onOpen = {
                                personId.value = it
                                route.value = "person"
                            },
                            onAdd = {
                                cardPrefill.value = null
                                editId.value = null
                                editor.value = true
                            },
                        )
                        Tab.GRAPH -> GraphScreen(
                            data = data.value,
                            onOpen = {
                                personId.value = it
                                route.value = "person"
                            },
                            onRelationshipColumns = { relationshipDialog.value = true },
                        )
                        // onServerChat is null while not connected, so the server handler is only
                        // passed when a connection exists.
                        Tab.CHAT -> ChatScreen(
                            data = data.value,
                            personId = chatPersonId.value,
                            onSelectPerson = {
                                chatPersonId.value = it
                            },
                            onOpenPerson = {
                                personId.value = it
                                route.value = "person"
                            },
                            onServerChat = if (connected.value) vm::askServer else null,
                            conversation = chatConversation,
                            onOpenLink = ::openUrl,
                        )
                        // Accepting and rejecting both go through reviewUpdate, with the flag
                        // telling them apart.
                        Tab.UPDATES -> UpdatesScreen(
                            data = data.value,
                            onAccept = { vm.reviewUpdate(it, true) },
                            onReject = { vm.reviewUpdate(it, false) },
                            onOpenLink = ::openUrl,
                            onAddUpdate = {
                                personId.value = null
                                updateDialog.value = true
                            },
                        )
                    }
                }
            } // tab content
            // The bar only shows once data is initialized. On the start view, busy is reflected by
            // disabled buttons instead. Because it is the last child of the Box, it draws over the
            // tab content.
            if (busy.value && data.value.initialized) {
                LinearProgressIndicator(Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth())
            }
        }
}
