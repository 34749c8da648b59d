/*
 * Helpers that turn UI events into view model calls and Compose state changes, plus the shared
 * Page layout. Each helper receives the MutableState holders it writes. Save, merge, delete and
 * reset helpers pass a lambda to an IeumViewModel method. That lambda closes dialogs, sets the
 * route string ("person" or "") or the Tab, and posts a snackbar, so none of that happens until
 * the view model invokes it. The chat helpers write to a ChatConversation: they either append a
 * finished ChatExchange or store a pendingPrompt. They then scope the chat to a person or to none
 * and switch to Tab.CHAT.
 */
package kr.evberix.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kr.evberix.app.IeumViewModel
import kr.evberix.app.domain.Answer
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.AssistantCard
import kr.evberix.app.domain.AssistantDraft
import kr.evberix.app.domain.ContactField
import kr.evberix.app.domain.DeviceContact
import kr.evberix.app.domain.MyCard
import kr.evberix.app.domain.Person
import kr.evberix.app.domain.Relation
import kr.evberix.app.domain.Update
import org.json.JSONObject

// Helpers that open screens and save records from dialogs and prefilled
// cards, and the Page layout. These members are declared elsewhere in this file
// and are used here:
//   internal fun readData(dataDelegate: State<AppData>): AppData
//   internal fun showMessage(scope: CoroutineScope, snack: SnackbarHostState, m: String)
//   internal fun openVoice(recordingIdDelegate: MutableState<String?>, recordingAutoStartDelegate: MutableState<Boolean>, routeDelegate: MutableState<String>, ...)
//   internal fun openPerson(personIdDelegate: MutableState<String?>, routeDelegate: MutableState<String>, id: String)
internal fun saveNoteAndLink(
    vm: IeumViewModel,
    personIdDelegate: MutableState<String?>,
    routeDelegate: MutableState<String>,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    id: String,
    text: String,
    source: String,
    task: String,
    due: String,
    requestId: String
) = vm.saveNote(id,text,source,task,due,requestId){ personIdDelegate.value = id; routeDelegate.value = "person"; showMessage(scope,snack,"기록을 연결했어요.") }
/**
 * Both done() and the message sit inside the saveCard lambda, with done() first. The caller's
 * cleanup therefore runs only when the view model invokes the lambda, never at call time.
 */
internal fun saveCardAndNotify(
    vm: IeumViewModel,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    card: MyCard,
    done: () -> Unit
) = vm.saveCard(card){ done(); showMessage(scope, snack,"내 명함을 저장했어요.") }
/**
 * The selected person is set to null before openVoice, so whatever openVoice does already sees no
 * selected person.
 */
internal fun clearPersonAndOpenVoice(
    personIdDelegate: MutableState<String?>,
    recordingIdDelegate: MutableState<String?>,
    recordingAutoStartDelegate: MutableState<Boolean>,
    routeDelegate: MutableState<String>
) { personIdDelegate.value = null; openVoice(recordingIdDelegate, recordingAutoStartDelegate, routeDelegate) }
/**
 * The assistant card is cleared before navigation, so the card overlay and the person screen are
 * not both set.
 */
internal fun openPersonFromAssistant(
    item: AssistantCard,
    assistantCardDelegate: MutableState<AssistantCard?>,
    personIdDelegate: MutableState<String?>,
    routeDelegate: MutableState<String>
) { assistantCardDelegate.value = null; openPerson(personIdDelegate, routeDelegate, item.personId) }
/**
 * Has two paths. With a draft, the answer is already known and is appended as a completed exchange
 * (pending=false). Without one, only a pendingPrompt is stored and no exchange is added here.
 */
internal fun askAssistantAboutItem(
    item: AssistantCard,
    chatConversation: ChatConversation,
    dataDelegate: State<AppData>,
    chatPersonIdDelegate: MutableState<String?>,
    assistantCardDelegate: MutableState<AssistantCard?>,
    routeDelegate: MutableState<String>,
    tabDelegate: MutableState<Tab>,
    draft: AssistantDraft?
) {
        // If item.personId is not in the current data, name is "". The question then begins with "
        // · " followed by the title.
        val name = readData(dataDelegate).people.firstOrNull { it.id == item.personId }?.name ?: ""
        val question = "$name · ${item.title}에 대해 이어서 이야기할게요."
        if (draft!=null) {
            // The draft's text and evidence become the Answer directly, and the generated question
            // is stored beside it with the item's personId.
            chatConversation.exchanges.add(ChatExchange(question=question, personId=item.personId, answer=Answer(draft.text, draft.evidence), pending=false))
        }
        else chatConversation.pendingPrompt = "$name ${item.title}와 관련된 기록과 미완료 약속을 정리해줘."
        // Cards of kind "network" leave the chat unscoped. Every other kind scopes the chat to
        // item.personId.
        chatPersonIdDelegate.value = if (item.kind == "network") null else item.personId
        // The assistant card is cleared, the route is reset to "" and the tab switches to CHAT, so
        // the chat tab is what shows.
        assistantCardDelegate.value = null; routeDelegate.value = ""; tabDelegate.value = Tab.CHAT
}
/**
 * Closes the briefing dialog and clears any person scope, because the fixed briefing prompt covers
 * several people rather than one. It then stores the prompt and switches to the chat tab.
 */
internal fun startBriefingChat(
    chatConversation: ChatConversation,
    briefingDialogDelegate: MutableState<Boolean>,
    chatPersonIdDelegate: MutableState<String?>,
    routeDelegate: MutableState<String>,
    tabDelegate: MutableState<Tab>
) { briefingDialogDelegate.value = false; chatPersonIdDelegate.value = null; chatConversation.pendingPrompt = "오늘과 내일 일정에서 만날 사람의 최근 이슈와 관련 업무 메일, 남은 약속을 근거로 준비할 점을 알려줘."; routeDelegate.value = ""; tabDelegate.value = Tab.CHAT }
/**
 * The city is written to state and saved under the key "city" with apply(), which does not block.
 * Incrementing the reload counter changes observed state even when the same city is saved again.
 */
internal fun saveWeatherCity(
    weatherPreferences: SharedPreferences,
    weatherCityDelegate: MutableState<String>,
    weatherReloadDelegate: MutableIntState,
    cityDialogDelegate: MutableState<Boolean>,
    city: String
) { weatherCityDelegate.value = city; weatherPreferences.edit().putString("city", city).apply(); weatherReloadDelegate.intValue++; cityDialogDelegate.value = false }
/**
 * Result handling is wrapped in a ContactsImportedCallback built from the same dialog, route, tab
 * and snackbar holders that contactsImported below takes.
 */
internal fun importContacts(
    vm: IeumViewModel,
    contactImportDelegate: MutableState<Boolean>,
    routeDelegate: MutableState<String>,
    tabDelegate: MutableState<Tab>,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    contacts: List<DeviceContact>,
    choices: Map<String, String>,
    fields: Set<ContactField>,
    overwrite: Boolean
) = vm.importPhoneContacts(contacts, choices, fields, overwrite, ContactsImportedCallback(contactImportDelegate, routeDelegate, tabDelegate, scope, snack))
/**
 * The skipped part is added only when skipped > 0. For example, added=3, updated=1, skipped=0
 * gives "새 인맥 3명 · 업데이트 1명", and skipped=2 appends " · 확인 필요 2명 건너뜀".
 */
internal fun contactsImported(
    contactImportDelegate: MutableState<Boolean>,
    routeDelegate: MutableState<String>,
    tabDelegate: MutableState<Tab>,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    added: Int,
    updated: Int,
    skipped: Int
) { contactImportDelegate.value = false; routeDelegate.value = ""; tabDelegate.value = Tab.HOME; showMessage(scope, snack,"연락처를 가져왔어요. 새 인맥 ${added}명 · 업데이트 ${updated}명${if (skipped > 0) " · 확인 필요 ${skipped}명 건너뜀" else ""}") }
/**
 * The photo and live fields come from the editor's prefill and are null without one. The prefill
 * is cleared only in the success callback, so a failed save keeps it.
 */
internal fun savePersonWithPrefill(
    vm: IeumViewModel,
    cardPrefillDelegate: MutableState<JSONObject?>,
    editorDelegate: MutableState<Boolean>,
    personIdDelegate: MutableState<String?>,
    routeDelegate: MutableState<String>,
    p: Person,
    photoBase64: String?,
    liveToken: String?,
    liveVersion: Int
) = vm.savePerson(p, photoBase64, liveToken, liveVersion){ cardPrefillDelegate.value = null; editorDelegate.value = false; openPerson(personIdDelegate, routeDelegate, p.id) }
/**
 * The dialog flag is cleared only inside the saveRelation lambda, so the dialog stays open until
 * the view model invokes it.
 */
internal fun saveRelationshipFromDialog(
    vm: IeumViewModel,
    relationshipDialogDelegate: MutableState<Boolean>,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    r: Relation
) = vm.saveRelation(r){ relationshipDialogDelegate.value = false; showMessage(scope, snack, "근거와 함께 관계를 저장했어요.") }
/**
 * As with relations, the update dialog stays open until saveUpdate invokes its lambda.
 */
internal fun saveUpdateFromDialog(
    vm: IeumViewModel,
    updateDialogDelegate: MutableState<Boolean>,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    u: Update
) = vm.saveUpdate(u){ updateDialogDelegate.value = false; showMessage(scope, snack, "검토할 근황을 저장했어요.") }
/**
 * source, target, revision, fields and requestId are passed through unchanged. On completion the
 * screen opens on target, not source, and any chat person scope is cleared.
 */
internal fun mergePeopleAndOpen(
    vm: IeumViewModel,
    mergeDialogDelegate: MutableState<Boolean>,
    personIdDelegate: MutableState<String?>,
    chatPersonIdDelegate: MutableState<String?>,
    routeDelegate: MutableState<String>,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    source: String,
    target: String,
    revision: Int,
    fields: Set<String>,
    requestId: String
) = vm.mergePeople(source,target,revision,fields,requestId){ mergeDialogDelegate.value=false; personIdDelegate.value=target; chatPersonIdDelegate.value=null; routeDelegate.value="person"; showMessage(scope,snack,"인물 기록을 합쳤어요. 설정의 병합 이력에서 확인할 수 있어요.") }
/**
 * Returns without calling the view model when no person is selected. The id is captured first, so
 * the lambda does not read personIdDelegate again.
 */
internal fun deletePersonFromDialog(
    personIdDelegate: MutableState<String?>,
    vm: IeumViewModel,
    removeDialogDelegate: MutableState<Boolean>,
    routeDelegate: MutableState<String>,
    scope: CoroutineScope,
    snack: SnackbarHostState
) { val id = personIdDelegate.value ?: return; vm.deletePerson(id){ removeDialogDelegate.value = false; routeDelegate.value = ""; showMessage(scope, snack,"인물과 연결 기록을 삭제했어요.") } }
/**
 * The lambda resets every navigation holder this helper receives: the dialog, route, both person
 * ids and the tab (back to HOME).
 */
internal fun clearAllData(
    vm: IeumViewModel,
    resetDialogDelegate: MutableState<Boolean>,
    routeDelegate: MutableState<String>,
    personIdDelegate: MutableState<String?>,
    chatPersonIdDelegate: MutableState<String?>,
    tabDelegate: MutableState<Tab>
) = vm.clearAll { resetDialogDelegate.value = false; routeDelegate.value = ""; personIdDelegate.value = null; chatPersonIdDelegate.value = null; tabDelegate.value = Tab.HOME }

/**
 * Scrollable full-size column used as the common screen body. Callers supply only the content.
 */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    // The padding modifiers come after verticalScroll, so they pad the scrolled content: 23dp on
    // each side, 12dp above and 26dp reached only at the end of the scroll.
    Column(Modifier.fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 23.dp)
        .padding(top = 12.dp, bottom = 26.dp),
        Arrangement.Top, Alignment.Start) { content() }
}
