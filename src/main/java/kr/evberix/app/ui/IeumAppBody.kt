/*
 * Draws the app's main content area by choosing one view from shared state: a spinner while
 * loading, a start view with setup choices while data is not initialized, or a screen picked by
 * the route string. When no route matches, the screen comes from the selected tab. The composable
 * keeps no state of its own. It reads the State values passed in and writes the MutableState ones,
 * so navigation, dialogs and editors open by setting flags or route strings that are read
 * elsewhere. Data changes go to the view model, either directly or through small reference
 * wrappers built from it, and results are reported with snackbars launched in the given scope.
 */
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
internal fun IeumAppBody(
    vm: IeumViewModel,
    padding: PaddingValues,
    loading: State<Boolean>,
    data: State<AppData>,
    route: MutableState<String>,
    busy: State<Boolean>,
    tab: MutableState<Tab>,
    personId: MutableState<String?>,
    chatPersonId: MutableState<String?>,
    recordingId: MutableState<String?>,
    recordingAutoStart: MutableState<Boolean>,
    memoryNoteId: MutableState<String?>,
    cardPrefill: MutableState<JSONObject?>,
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
    weatherCity: MutableState<String>,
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
        // Opens a link in another app; a snackbar reports when it is not HTTPS or none can handle
        // it.
        val openUrl = ScreenOpenUrlRef(context, scope, snack)

        // The scaffold padding is applied first, then imePadding, so the keyboard inset shrinks
        // the area further. The Box stacks its children, which lets the busy bar at the end sit on
        // top of whichever view was chosen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding(),
        ) {
            // Loading is checked before anything else, so route and tab are ignored until it turns
            // false, even when the route is "settings".
            if (loading.value) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (!data.value.initialized && route.value != "settings") {
                // The start view shows only while data is not initialized and the route is not
                // "settings". That exception lets the server link below open settings before any
                // data exists. Vertical scrolling keeps every button reachable on short screens or
                // while the keyboard inset reduces the height.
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
                    // All three setup buttons are disabled while busy, so a second tap cannot
                    // begin another setup while one is running. This button only sets
                    // contactImport; the import itself happens wherever that flag is read.
                    PrimaryButton(
                        "휴대폰 연락처로 시작하기",
                        Icons.Outlined.Contacts,
                        !busy.value,
                    ) { contactImport.value = true }
                    Spacer(Modifier.height(10.dp))
                    // The two outlined buttons differ only in the flag passed to vm.initialize
                    // (false here, true below) and in their minimum heights, 54 dp against 52 dp.
                    // Their labels come from IeumAppSlots.
                    OutlinedButton(
                        onClick = { vm.initialize(false) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 54.dp),
                        enabled = !busy.value, content = IeumAppSlots.startEmptyLabel)
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(
                        onClick = { vm.initialize(true) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                        enabled = !busy.value, content = IeumAppSlots.startSampleLabel)
                    // Setting the route to "settings" is enough to leave the start view, because
                    // the branch above excludes that route. SettingsScreen then renders even
                    // though data is still uninitialized.
                    TextButton({ route.value = "settings" }, content = IeumAppSlots.connectServerLabel)
                    Text(
                        "기록은 이 기기에 저장돼요. 샘플은 실제 인맥과 구분되며 설정에서 모두 지울 수 있어요.",
                        modifier = Modifier.padding(top = 15.dp),
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // The person is looked up once per composition. It is null when personId is null
                // or matches no id in people. Only the "person" route uses it, and a null value
                // there shows the empty state.
                val person =
                    data.value.people.firstOrNull { it.id == personId.value }
                // Routes are matched as exact strings, so an unknown value falls through to the
                // tab screens. On the card route, ownCardPrefill is parsed into a JSONObject only
                // when it is not blank. The JSONObject constructor throws if the text is not valid
                // JSON. onPrefillConsumed resets it to "", so each prefill is offered once.
                // manageLive goes to "livecards" when connected and to "settings" otherwise. The
                // export file name uses LocalDate.now(), which prints in ISO yyyy-MM-dd form. A
                // weather city key missing from weatherCities shows "서울".
                when (route.value) {
                    "google" -> GoogleAgentScreen(vm, openUrl)
                    "memory" -> RelationshipMemoryScreen(
                        vm = vm,
                        data = data.value,
                        personId = personId.value,
                        initialNote = memoryNoteId.value,
                        busy = busy.value) {
                            // Picking a person in the memory screen changes both personId and
                            // route. The next composition therefore looks up that person and shows
                            // PersonScreen.
                            personId.value = it
                            route.value = "person"
                        }
                    "voice" -> key(accountScope.value) {
                        // key(accountScope.value) makes Compose discard and recreate
                        // RecordingScreen whenever the account scope changes. Anything remembered
                        // inside the screen is therefore not carried over from one account to
                        // another.
                        RecordingScreen(
                            data = data.value,
                            accountScope = accountScope.value,
                            busy = busy.value,
                            initialPerson = personId.value,
                            initialRecording = recordingId.value,
                            autoStart = recordingAutoStart.value,
                            upload = TranscribeRecordingRef(vm),
                            request = RecordingRequestRef(vm),
                            confirm = ConfirmRecordingRef(vm),
                            saved = {
                                personId.value = it
                                route.value = "person"
                                scope.launch {
                                    // showSnackbar suspends, so it runs in a launched coroutine.
                                    // By this point the person id and the "person" route have
                                    // already been set, so the message appears over the person's
                                    // screen.
                                    snack.showSnackbar("전체 전사문과 메모를 인맥에 연결했어요.")
                                }
                            },
                            manual = { route.value = "note" },
                            projectSearch = LoadMemoryProjectsRef(vm))
                    }
                    "note" -> NoteScreen(
                        d = data.value,
                        initialId = personId.value,
                        busy = busy.value,
                        select = {
                            personId.value = it
                        },
                        onVoice = {
                            openVoice(recordingId, recordingAutoStart, route)
                        },
                        onSave = { person, text, source, task, due, requestId ->
                            saveNoteAndLink(vm, personId, route, scope, snack, person, text,
                                source, task, due, requestId)
                        },
                        onMessage = NoteMessageRef(scope, snack))
                    "person" -> if (person != null) {
                        // onTranscript and onNote both go through openVoice; only onTranscript
                        // forwards the value it receives. onChat stores the person as the chat
                        // selection, clears the route to "" and switches to the chat tab, so the
                        // tab branch shows the chat with that person selected.
                        PersonScreen(
                            d = data.value,
                            person = person,
                            onTranscript = {
                                openVoice(recordingId, recordingAutoStart, route, it)
                            },
                            onChat = {
                                chatPersonId.value = person.id
                                route.value = ""
                                tab.value = Tab.CHAT
                            },
                            onTask = PersonToggleTaskRef(vm),
                            onUrl = openUrl,
                            onNote = {
                                openVoice(recordingId, recordingAutoStart, route)
                            },
                            onMemory = {
                                memoryNoteId.value = it
                                route.value = "memory"
                            },
                            onMerge = {
                                if (connected.value) mergeDialog.value = true
                                else scope.launch {
                                    // Merging needs a server connection. Without one, only this
                                    // snackbar appears and mergeDialog stays unchanged.
                                    snack.showSnackbar(
                                        "설정에서 서버 계정에 연결한 뒤 병합할 수 있어요.")
                                }
                            },
                            onRemove = { removeDialog.value = true },
                            onAddUpdate = { updateDialog.value = true },
                        )
                    } else {
                        // The route stays "person" while this is shown, so the message remains
                        // until something else changes the route or personId.
                        EmptyState("인물을 찾지 못했어요.", Icons.Outlined.PersonOutline)
                    }
                    "card" -> CardScreen(
                        card = data.value.card,
                        busy = busy.value,
                        save = { updated, onSaved ->
                            // onSaved and the snackbar follow once vm.saveCard has succeeded.
                            saveCardAndNotify(vm, scope, snack, updated, onSaved)
                        },
                        message = CardMessageRef(scope, snack),
                        liveUrl = liveStatus.value.optString("url"),
                        manageLive = {
                            route.value =
                                if (connected.value) "livecards" else "settings"
                        },
                        capture = { cardCapture.value = "self" },
                        prefill = ownCardPrefill.value
                            .takeIf(String::isNotBlank)
                            ?.let(::JSONObject),
                        onPrefillConsumed = { ownCardPrefill.value = "" },
                    )
                    "livecards" -> LiveCardsScreen(vm)
                    "settings" -> SettingsScreen(
                        vm = vm,
                        demo = data.value.demo,
                        reset = { resetDialog.value = true },
                        export = { exportFile.launch("saix-${LocalDate.now()}.json") },
                        importContacts = { contactImport.value = true },
                        weatherSettings = { cityDialog.value = true },
                        weatherCityName = weatherCities.getOrElse(
                            weatherCity.value) { "서울" },
                        liveCards = { route.value = "livecards" },
                        google = { route.value = "google" },
                    )
                    else -> when (tab.value) {
                        // Any route not matched above, including the empty string, shows the
                        // current tab. Tab-only callbacks such as chat work only because the
                        // route is already unmatched when they run. Paths that leave a named route
                        // clear it first, as onChat does.
                        Tab.HOME -> HomeScreen(
                            d = data.value,
                            open = HomeOpenPersonRef(personId, route),
                            add = {
                                cardPrefill.value = null
                                editId.value = null
                                editor.value = true
                            },
                            card = { route.value = "card" },
                            note = {
                                clearPersonAndOpenVoice(personId, recordingId, recordingAutoStart, route)
                            },
                            chat = { tab.value = Tab.CHAT },
                            updates = { tab.value = Tab.UPDATES },
                            task = HomeToggleTaskRef(vm),
                            scanCard = { cardCapture.value = "card" },
                            assistant = assistantFeed.value,
                            onAssistant = {
                                assistantAutoPrepare.value = false
                                assistantCard.value = it
                            },
                            snooze = SnoozeAssistantRef(vm),
                            assistantSettings = { assistantSettings.value = true },
                            refreshAssistant = RefreshAssistantRef(vm),
                            // The card opens with its AI draft prepared automatically.
                            prepareAssistant = {
                                assistantAutoPrepare.value = true
                                assistantCard.value = it
                            },
                            onBriefing = { briefingDialog.value = true },
                        )
                        // The add callbacks on the home and people tabs both clear cardPrefill and
                        // editId before setting editor. The editor is therefore opened without
                        // leftover prefill or an id from an earlier edit.
                        Tab.PEOPLE -> PeopleScreen(
                            people = data.value.people,
                            open = PeopleOpenPersonRef(personId, route),
                            add = {
                                cardPrefill.value = null
                                editId.value = null
                                editor.value = true
                            },
                        )
                        // Add on the graph opens the relationship dialog rather than the person
                        // editor used by the home and people tabs.
                        Tab.GRAPH -> GraphScreen(
                            d = data.value,
                            open = GraphOpenPersonRef(personId, route),
                            add = { relationshipDialog.value = true },
                        )
                        // serverQuery is null while not connected, so the server handler is only
                        // passed when a connection exists.
                        Tab.CHAT -> ChatScreen(
                            d = data.value,
                            selectedId = chatPersonId.value,
                            onSelect = {
                                chatPersonId.value = it
                            },
                            open = ChatOpenPersonRef(personId, route),
                            serverQuery = if (connected.value) AskServerRef(vm) else null,
                            conversation = chatConversation,
                            openSource = openUrl,
                        )
                        // Accept and dismiss both call vm.reviewUpdate with the same item,
                        // differing only in the boolean. Add here clears personId before opening
                        // the update dialog, whereas the person screen's onAddUpdate leaves
                        // personId set.
                        Tab.UPDATES -> UpdatesScreen(
                            d = data.value,
                            accept = { vm.reviewUpdate(it, true) },
                            dismiss = { vm.reviewUpdate(it, false) },
                            url = openUrl,
                            add = {
                                personId.value = null
                                updateDialog.value = true
                            },
                        )
                    }
                }
            } // tab content
            // The bar needs both busy and initialized data. On the start view, busy disables the
            // setup buttons instead. Because it is the last child of the Box, the bar is drawn
            // above the screen content, pinned to the top edge.
            if (busy.value && data.value.initialized) {
                LinearProgressIndicator(Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth())
            }
        }
}
