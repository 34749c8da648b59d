/*
 * Holds the app's state as StateFlows and carries every edit and server call, switching between a
 * device-local store and a per-account store tied to the server session. Local edits go through
 * change, which transforms AppData, persists it and then syncs phone contacts; server actions go
 * through remoteAction, identityMutation or previewMerge. These, the init restore and the prepare
 * loop all take the one mutex, so session, store and data are replaced by one action at a time.
 * The suspend request helpers run without it, and several of them check afterward that the
 * signed-in user is unchanged. Failures become a message in error through presentFailure, and a
 * 401 while signed in clears the session.
 */
package kr.evberix.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kr.evberix.app.data.CardSyncJob
import kr.evberix.app.data.LocalStore
import kr.evberix.app.data.ManagedContacts
import kr.evberix.app.data.MergeHistoryItem
import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteHttpException
import kr.evberix.app.data.RemoteSession
import kr.evberix.app.data.RemoteSnapshot
import kr.evberix.app.data.SessionVault
import kr.evberix.app.data.decode
import kr.evberix.app.domain.Answer
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.AssistantCodec
import kr.evberix.app.domain.AssistantDraft
import kr.evberix.app.domain.AssistantFeed
import kr.evberix.app.domain.CardPoint
import kr.evberix.app.domain.ChatTurn
import kr.evberix.app.domain.ContactField
import kr.evberix.app.domain.DemoData
import kr.evberix.app.domain.DeviceContact
import kr.evberix.app.domain.LiveCardLink
import kr.evberix.app.domain.MyCard
import kr.evberix.app.domain.Person
import kr.evberix.app.domain.Relation
import kr.evberix.app.domain.Update
import kr.evberix.app.domain.newId
import org.json.JSONArray
import org.json.JSONObject

class IeumViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Null means device-local mode. Every server call reads the url, token and revision from it,
     * and each committed server save replaces it with a copy carrying the new revision.
     */
    internal var session: RemoteSession? = null
    /**
     * connect swaps in the per-account database from accountStore, and disconnect swaps back to
     * the device database; in both cases the replaced instance is closed first.
     */
    internal var store = LocalStore(app)
    /**
     * Persists the session: it is saved after each revision change and cleared on sign-out or
     * expiry.
     */
    internal val vault = SessionVault(app)
    val connection = MutableStateFlow("기기 내 저장")
    val connected = MutableStateFlow(false)
    val accountEmail = MutableStateFlow("")
    val accountScope = MutableStateFlow("")
    /**
     * Set by MainActivity when the Google integration link arrives.
     */
    val incomingGoogle = MutableStateFlow(false)
    val googleState = MutableStateFlow(JSONObject())
    val googleAuthUrl = MutableStateFlow<String?>(null)
    /**
     * Raw live-card link handed in by MainActivity; empty when none is pending.
     */
    val incomingCard = MutableStateFlow("")
    /**
     * Response of the live-card calls; its links array decides which people syncManagedContacts
     * writes to the phone.
     */
    val liveCards = MutableStateFlow(JSONObject())
    val phoneAutoUpdate = MutableStateFlow(false)
    val phoneStatus = MutableStateFlow("아직 휴대폰 연락처를 변경하지 않았어요.")
    val phoneHistory = MutableStateFlow("")
    val assistantFeed = MutableStateFlow(AssistantFeed())
    val merges = MutableStateFlow<List<MergeHistoryItem>>(emptyList())
    /**
     * Serializes every action that reads or replaces session, store and _data, so a slow request
     * cannot interleave with a save.
     */
    private val mutex = Mutex()
    /**
     * The briefing refresh in flight; refreshBriefing starts no second job while this one is
     * active, and account changes cancel it.
     */
    private var briefingJob: Job? = null
    /**
     * Internal so the top-level helper functions of this view model can publish data; the UI reads
     * the read-only data view.
     */
    internal val _data = MutableStateFlow(AppData())
    val data: StateFlow<AppData> = _data.asStateFlow()
    val loading = MutableStateFlow(true)
    val error = MutableStateFlow<String?>(null)
    /**
     * True only while change, remoteAction or identityMutation holds the mutex.
     */
    val busy = MutableStateFlow(false)

    init {
        viewModelScope.launch {
            try {
                // restoreSession refreshes from the server through refreshLocked, so it runs under
                // the mutex like every other remote action.
                mutex.withLock { withContext(Dispatchers.IO) { restoreSession() } }
            } catch (e: Exception) {
                // Any failure, including one from the server refresh, shows this message; loading
                // is cleared either way.
                error.value = "저장된 데이터를 읽지 못했어요. 앱을 다시 열어 주세요."
            } finally {
                loading.value = false
            }
        }
    }

    /**
     * Runs transform on the current data under the mutex, persists the result and publishes it
     * only after the save succeeds; the live-connect parameters pass unchanged to persistChange.
     * onSuccess runs last, after the save and the contact sync, so a failed save never reaches it.
     * Example: importPhoneContacts writes its counts inside transform and reads them back in
     * onSuccess.
     */
    private fun change(onSuccess: () -> Unit = {}, liveToken: String? = null, liveVersion: Int = 0, livePersonId: String = "", transform: suspend (AppData) -> AppData) {
        viewModelScope.launch {
            mutex.withLock {
                busy.value = true
                try {
                    // transform runs on the launching dispatcher; a transform that needs the
                    // network switches to IO itself, as applySavePerson does.
                    val next = transform(_data.value)
                    // A non-blank liveToken saves through the live-connect call, so the connection
                    // is made together with the save and a failed save never creates one.
                    val saved = withContext(Dispatchers.IO) { persistChange(next, liveToken, liveVersion, livePersonId) }
                    _data.value = saved
                    // The loaded merge history is dropped after any save; loadMergeHistory fetches
                    // it again.
                    merges.value = emptyList()
                    if (session != null) {
                        // The saved business data is committed before optional post-save synchronization.
                        withContext(Dispatchers.IO) {
                            // A failed phone-contact sync is swallowed, so the save still counts
                            // as successful.
                            runCatching { syncManagedContacts() }
                        }
                    }
                    onSuccess()
                } catch (e: IllegalArgumentException) {
                    // A validation message from the transform, such as a blank name, is shown as
                    // it is.
                    error.value = e.message ?: "입력 내용을 확인해 주세요."
                } catch (e: Exception) {
                    error.value = presentFailure(e)
                } finally {
                    busy.value = false
                }
            }
        }
    }

    suspend fun prepareVoice(text: String, kind: String, label: String): JSONObject {
        // Needs a server session but does not take the mutex; the request runs on IO.
        val active = session ?: throw IllegalStateException("OpenAI로 정리하려면 설정에서 서버 계정에 연결해 주세요. 인식 원문은 유지됩니다.")
        return withContext(Dispatchers.IO) {
            prepareVoiceRequest(active, text, kind, label)
        }
    }

    suspend fun transcribeRecording(id: String, file: File, durationMs: Long): JSONObject {
        val active = checkNotNull(session) { "로그인해 주세요." }
        val result = withContext(Dispatchers.IO) {
            uploadTranscription(active, id, file, durationMs).getJSONObject("recording")
        }
        // If the account changed during the upload, the result belongs to the earlier user and is
        // discarded with an IllegalStateException.
        check(session?.userId == active.userId) { "계정이 변경됐어요." }
        return result
    }

    suspend fun recordingRequest(method: String, path: String, body: JSONObject?): JSONObject {
        val active = checkNotNull(session) { "로그인해 주세요." }
        // The path is relative to /v1/voice/recordings; recordingServerRequest adds the prefix.
        val result = withContext(Dispatchers.IO) {
            recordingServerRequest(active, method, path, body)
        }
        // Same account check as transcribeRecording.
        check(session?.userId == active.userId) { "계정이 변경됐어요." }
        return result
    }

    /**
     * Confirms a recording and adopts the returned snapshot. The data and the new revision are
     * written to store and vault before the in-memory session and data change, so a failed local
     * save keeps the old revision in use.
     */
    fun confirmRecording(id: String, value: JSONObject, onSuccess: () -> Unit) = remoteAction {
        val active = checkNotNull(session) { "로그인해 주세요." }
        val client = RemoteClient(active.url, active.token)
        val response = client.request(
            "POST",
            "/v1/voice/recordings/$id/confirm",
            JSONObject(value.toString()).put("expectedRevision", active.revision),
        ).getJSONObject("snapshot")
        val committed = decode(response.getJSONObject("data"))
        val committedSession = active.copy(revision = response.getInt("revision"))
        store.save(committed)
        vault.save(committedSession)
        session = committedSession
        _data.value = committed
        loadAssistant(client)
        // onSuccess goes to confirmRecordingDone in a new viewModelScope coroutine, outside the IO
        // context of remoteAction.
        viewModelScope.launch { confirmRecordingDone(onSuccess) }
    }

    suspend fun memoryRequest(method: String, path: String, body: JSONObject? = null): JSONObject {
        // Like recordingRequest, this runs without the mutex and rejects a result that arrives
        // after an account switch.
        val active = checkNotNull(session) { "로그인해 주세요." }
        val result = withContext(Dispatchers.IO) {
            memoryServerRequest(active, method, path, body)
        }
        check(session?.userId == active.userId) { "계정이 변경됐어요." }
        return result
    }

    suspend fun loadMemoryProjects(query: String = ""): List<JSONObject> {
        // The query is form-encoded, so a space becomes "+" and an empty query sends "q=".
        val path = "/projects?q=${URLEncoder.encode(query, "UTF-8")}"
        val array = memoryRequest("GET", path).getJSONArray("projects")
        return List(array.length()) { array.getJSONObject(it) }
    }

    /**
     * Same commit sequence as confirmRecording, for mutations under /v1/memory.
     */
    fun mutateMemory(method: String, path: String, body: JSONObject, onSuccess: () -> Unit) = remoteAction {
        val active = checkNotNull(session) { "로그인해 주세요." }
        val client = RemoteClient(active.url, active.token)
        val payload = JSONObject(body.toString())
        // Only the /confirm path carries the revision; other mutations send the body unchanged.
        if (path == "/confirm") payload.put("expectedRevision", active.revision)
        val response = client.request(
            method,
            "/v1/memory$path",
            payload,
            readTimeoutMs = 185_000,
        ).getJSONObject("snapshot")
        val committed = decode(response.getJSONObject("data"))
        val committedSession = active.copy(revision = response.getInt("revision"))
        store.save(committed)
        vault.save(committedSession)
        session = committedSession
        _data.value = committed
        loadAssistant(client)
        viewModelScope.launch { mutateMemoryDone(onSuccess) }
    }

    suspend fun extractOwnCard(imageBase64: String): JSONObject {
        val active = checkNotNull(session) { "내 명함을 인식하려면 로그인해 주세요." }
        return withContext(Dispatchers.IO) {
            extractOwnCardBody(active, imageBase64)
        }
    }

    suspend fun extractCard(imageBase64: String): JSONObject {
        val active = session ?: throw IllegalStateException("명함을 인식하려면 설정에서 서버 계정에 연결해 주세요.")
        return withContext(Dispatchers.IO) {
            extractCardBody(imageBase64, active)
        }
    }

    fun importPhoneContacts(contacts: List<DeviceContact>, choices: Map<String, String>, fields: Set<ContactField>, overwrite: Boolean, onSuccess: (Int, Int, Int) -> Unit) {
        var added = 0
        var updated = 0
        var skipped = 0
        // The counters are filled inside the transform and reported through onSuccess only after
        // the merged data is saved; a failed save reports nothing.
        change(onSuccess = { onSuccess(added, updated, skipped) }) { current ->
            val next = current.mergeContacts(contacts, choices, fields, overwrite)
            added = next.added
            updated = next.updated
            skipped = next.skipped
            next.data
        }
    }

    /**
     * The demo branch replaces all data with DemoData; otherwise the existing data is kept and
     * only marked initialized.
     */
    fun initialize(demo: Boolean) = change { if (demo) DemoData.create() else it.copy(initialized = true) }

    /**
     * The person's id goes with the liveToken to persistChange as livePersonId.
     */
    fun savePerson(person: Person, photoBase64: String? = null, liveToken: String? = null, liveVersion: Int = 0, onSuccess: () -> Unit) = change(onSuccess, liveToken = liveToken, liveVersion = liveVersion, livePersonId = person.id) {
        it.savePerson(person, photoBase64, CardPhotoCache(getApplication<Application>()))
    }

    suspend fun prepareCardPhoto(imageBase64: String, autoCrop: Boolean, corners: List<CardPoint>?): JSONObject {
        val active = checkNotNull(session) { "자동 보정에는 서버 계정 연결이 필요해요." }
        return withContext(Dispatchers.IO) {
            prepareCardPhotoRequest(active, imageBase64, autoCrop, corners)
        }
    }

    suspend fun loadCardPhoto(photoId: String): ByteArray {
        val active = checkNotNull(session) { "명함 사진을 보려면 계정에 연결해 주세요." }
        return withContext(Dispatchers.IO) {
            loadCardPhotoCached(active, photoId, this@IeumViewModel)
        }
    }

    /**
     * saveNote returns a pair; only its AppData part is saved.
     */
    fun saveNote(personId: String, text: String, source: String, taskTitle: String, due: String, requestId: String, onSuccess: () -> Unit) = change(onSuccess) { it.saveNote(personId, text, source, taskTitle, due, requestId).first }

    fun toggleTask(id: String) = change { it.toggleTask(id) }

    fun saveRelation(relation: Relation, onSuccess: () -> Unit) = change(onSuccess) { it.saveRelation(relation) }

    fun saveCard(card: MyCard, onSuccess: () -> Unit) = change(onSuccess) { it.saveCard(card) }

    fun saveUpdate(update: Update, onSuccess: () -> Unit) = change(onSuccess) { it.saveUpdate(update) }

    fun reviewUpdate(id: String, accept: Boolean) = change { it.reviewUpdate(id, accept) }

    // The AppData forms of the edits whose top-level functions extend this view model; savePerson
    // needs its session for the photo upload.
    private suspend fun AppData.toggleTask(id: String): AppData = applyToggleTask(this, id)
    private suspend fun AppData.saveRelation(relation: Relation): AppData = applySaveRelation(this, relation)
    private suspend fun AppData.saveUpdate(update: Update): AppData = applySaveUpdate(this, update)
    private suspend fun AppData.savePerson(person: Person, photoBase64: String?, images: CardPhotoCache): AppData = applySavePerson(this, person, photoBase64, images)

    /**
     * Removes the person together with their notes, follow-ups, updates and memberships, and every
     * relation with them at either end. The whole card-photos cache is emptied, not only this
     * person's files.
     */
    fun deletePerson(id: String, onSuccess: () -> Unit) = change(onSuccess) {
        File(getApplication<Application>().cacheDir, "card-photos").deleteRecursively()
        it.copy(people = it.people.filterNot { item -> item.id == id }, notes = it.notes.filterNot { item -> item.personId == id }, followUps = it.followUps.filterNot { item -> item.personId == id }, relations = it.relations.filterNot { item -> item.fromId == id || item.toId == id }, updates = it.updates.filterNot { item -> item.personId == id }, memberships = it.memberships.filterNot { item -> item.personId == id })
    }

    /**
     * Clears the photo cache and replaces everything with an empty, initialized AppData.
     */
    fun clearAll(onSuccess: () -> Unit) = change(onSuccess) { File(getApplication<Application>().cacheDir, "card-photos").deleteRecursively(); AppData(initialized = true) }

    fun exportTo(uri: Uri, onSuccess: () -> Unit) {
        // Exports the data as it is at call time.
        val snapshot = _data.value
        exportTo(uri, snapshot, onSuccess)
    }

    /**
     * Derives one database name per server and user: the SHA-256 of "url:userId" written as 64
     * lowercase hex characters, two per byte, so each pair gets its own file.
     */
    internal fun accountStore(session: RemoteSession): LocalStore {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${session.url}:${session.userId}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return LocalStore(getApplication<Application>(), "account-$digest.db")
    }

    /**
     * Must run with the mutex held, and does nothing without a session. Live cards are refreshed
     * before the snapshot so that syncManagedContacts, near the end, filters against current
     * links. The store is saved before the session and data change, so a failed save keeps the old
     * revision.
     */
    internal fun refreshLocked() {
        val active = session ?: return
        val remote = RemoteClient(active.url, active.token)
        liveCards.value = remote.request("POST", "/v1/live-cards/refresh")
        val result = remote.load()
        store.save(result.data)
        session = active.copy(revision = result.revision)
        vault.save(session!!)
        _data.value = result.data
        merges.value = emptyList()
        // Example: revision 12 gives a label ending in " · 서버 연결 · v12".
        connection.value = active.email + " · 서버 연결 · v" + result.revision
        syncManagedContacts()
        loadAssistant(remote)
    }

    /**
     * Failures become an error feed instead of throwing, so a failed card load never fails the
     * surrounding action. briefingRefreshing is kept from the job still in flight.
     */
    private fun loadAssistant(remote: RemoteClient, autoBriefing: Boolean = true) {
        // The feed is replaced in full, so an error from an earlier load disappears on success.
        assistantFeed.value = try {
            val response = remote.request("GET", "/v1/assistant/cards")
            AssistantCodec.feed(response).copy(
                briefingRefreshing = briefingJob?.isActive == true,
            )
        } catch (e: Exception) {
            AssistantFeed(error = "에이전트 카드를 불러오지 못했어요. 새로고침해 주세요.")
        }
        // A briefing that the server flags with needsRefresh starts refreshBriefing; autoBriefing
        // false skips this.
        if (autoBriefing && assistantFeed.value.briefing?.optBoolean("needsRefresh") == true) refreshBriefing()
    }

    // The name the top-level functions outside this class call loadAssistant by; like it, it must run
    // while the mutex is held.
    internal fun loadAssistantLocked(remote: RemoteClient, autoBriefing: Boolean = true) = loadAssistant(remote, autoBriefing)

    /**
     * Runs outside the mutex on viewModelScope, with the request and the reload on IO; force is
     * passed to briefingRefreshRequest unchanged.
     */
    internal fun refreshBriefing(force: Boolean = false) {
        // Only one refresh runs at a time; a call made while one is running is dropped, even with
        // force.
        if (briefingJob?.isActive == true) return
        val active = session ?: return
        briefingJob = viewModelScope.launch {
            assistantFeed.value = assistantFeed.value.copy(briefingRefreshing = true, briefingError = "")
            try {
                withContext(Dispatchers.IO) {
                    briefingRefreshRequest(active, force)
                }
                // Only reload the cards when the account has not changed meanwhile.
                if (session?.userId == active.userId) {
                    withContext(Dispatchers.IO) {
                        reloadAssistant(active)
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation, as from connect, disconnect or expireSession, is rethrown so it is
                // not shown as a briefing error.
                throw cancelled
            } catch (e: Exception) {
                if (session?.userId == active.userId) assistantFeed.value = assistantFeed.value.copy(
                    briefingError = "브리핑 갱신을 완료하지 못했어요. 새로고침으로 다시 확인해 주세요.",
                )
            } finally {
                // After an account switch the feed has already been reset to a fresh
                // AssistantFeed, so the old job leaves it alone.
                if (session?.userId == active.userId) assistantFeed.value = assistantFeed.value.copy(briefingRefreshing = false)
            }
        }
    }

    // The feed is reloaded after the save, so the card of the completed task leaves Home.
    fun completeAssistantTask(id: String, onSuccess: () -> Unit) = change({ onSuccess(); refreshAssistant() }) { it.completeTask(id) }

    /**
     * Keeps the home briefing prepared while the app is in use: every 15 minutes the assistant
     * cards are reloaded, which refreshes the briefing when the server asks for it, unless the
     * assistant settings turned the home briefing off. Runs until the caller cancels it.
     */
    suspend fun prepare() {
        while (true) {
            // The delay comes first, so the first reload happens 15 * 60_000 = 900,000 ms after
            // the loop starts.
            delay(15 * 60_000L)
            val active = session ?: continue
            // A missing homeBriefingEnabled counts as enabled; a skipped round waits another 15
            // minutes.
            if (!assistantFeed.value.settings.optBoolean("homeBriefingEnabled", true)) continue
            // A failed card request becomes the feed's error instead of ending the loop.
            mutex.withLock { withContext(Dispatchers.IO) { loadAssistant(RemoteClient(active.url, active.token)) } }
        }
    }

    /**
     * Without a session this does nothing; otherwise the cards are reloaded and a forced briefing
     * refresh is launched outside this action.
     */
    fun refreshAssistant() = remoteAction {
        session?.let {
            reloadAssistant(it)
            viewModelScope.launch { forceBriefingRefresh(this@IeumViewModel) }
        }
    }

    suspend fun prepareAssistant(cardId: String, mode: String): AssistantDraft {
        val active = checkNotNull(session) { "로그인해 주세요." }
        return withContext(Dispatchers.IO) {
            prepareAssistantRequest(active, cardId, mode)
        }
    }

    fun saveAssistantDraft(draftId: String, text: String, onSuccess: () -> Unit) = remoteAction {
        val active = checkNotNull(session) { "로그인해 주세요." }
        val client = RemoteClient(active.url, active.token)
        val response = client.request("POST", "/v1/assistant/drafts/$draftId/confirm", JSONObject().put("text", text)).getJSONObject("snapshot")
        val committed = decode(response.getJSONObject("data"))
        val updated = active.copy(revision = response.getInt("revision"))
        store.save(committed)
        vault.save(updated)
        session = updated
        _data.value = committed
        loadAssistant(client)
        viewModelScope.launch { notifySuccess(onSuccess) }
    }

    fun snoozeAssistant(cardId: String) = remoteAction {
        val active = checkNotNull(session) { "로그인해 주세요." }
        val response = RemoteClient(active.url, active.token)
            .request("POST", "/v1/assistant/cards/$cardId/snooze", JSONObject().put("hours", 24))
        assistantFeed.value = AssistantCodec.feed(response)
    }

    fun setAssistantPreferences(value: JSONObject, onSuccess: () -> Unit) = remoteAction {
        val active = checkNotNull(session) { "로그인해 주세요." }
        val client = RemoteClient(active.url, active.token)
        client.request("PUT", "/v1/assistant/preferences", value)
        // Reloading after the PUT shows the cards under the new preferences and can start a
        // briefing refresh.
        loadAssistant(client)
        viewModelScope.launch { invokeOnSuccess(onSuccess) }
    }

    fun signIn(email: String, password: String, register: Boolean) = connect("https://api.cardserver.example", email, password, register)

    /**
     * Authenticates, loads the snapshot and writes it to the new account's own store and to the
     * vault before any in-memory state changes. A failure in those steps leaves the previous
     * account or device mode in place.
     */
    fun connect(url: String, email: String, password: String, register: Boolean) = remoteAction {
        val authenticated = RemoteClient(url).authenticate(email.trim(), password, register)
        val snapshot = RemoteClient(authenticated.url, authenticated.token).load()
        val accountSession = authenticated.copy(revision = snapshot.revision)
        val candidateStore = accountStore(accountSession)
        try {
            candidateStore.save(snapshot.data)
            vault.save(accountSession)
        } catch (error: Exception) {
            candidateStore.close()
            throw error
        }
        merges.value = emptyList()
        store.close()
        store = candidateStore
        session = accountSession
        // State tied to the previous account is cleared before the new data is published.
        briefingJob?.cancel()
        assistantFeed.value = AssistantFeed()
        googleState.value = JSONObject()
        googleAuthUrl.value = null
        _data.value = snapshot.data
        accountEmail.value = accountSession.email
        accountScope.value = ManagedContacts.scope(accountSession)
        connected.value = true
        connection.value = accountSession.email + " · 서버 연결 · v" + snapshot.revision
        // refreshLocked then loads live cards, syncs phone contacts and loads the assistant feed,
        // and fetches the snapshot a second time.
        refreshLocked()
    }

    fun refresh() = remoteAction {
        refreshLocked()
    }

    fun disconnect() = remoteAction {
        val active = session
        if (active != null) {
            // Phone-contact updates for this account are turned off before the session is dropped.
            ManagedContacts(getApplication<Application>(), ManagedContacts.scope(active)).setEnabled(false)
            // Logout is attempted once; a failure, such as no network, does not stop the local
            // sign-out.
            runCatching {
                RemoteClient(active.url, active.token).request("POST", "/v1/auth/logout")
            }
        }
        CardSyncJob.cancel(getApplication<Application>())
        phoneAutoUpdate.value = false
        liveCards.value = JSONObject()
        vault.clear()
        briefingJob?.cancel()
        assistantFeed.value = AssistantFeed()
        googleState.value = JSONObject()
        googleAuthUrl.value = null
        session = null
        accountEmail.value = ""
        accountScope.value = ""
        store.close()
        // A fresh device store replaces the closed account store, and its saved data becomes
        // current.
        store = LocalStore(getApplication<Application>())
        _data.value = store.load()
        connected.value = false
        merges.value = emptyList()
        connection.value = "기기 내 저장"
    }

    /**
     * Copies the device-local data into an empty server account.
     */
    fun importLocal() = remoteAction {
        val active = checkNotNull(session) { "먼저 서버에 연결해 주세요." }
        val remote = RemoteClient(active.url, active.token).load()
        // Only an account at revision 0 is accepted; any other revision stops the import with this
        // message.
        require(remote.revision == 0) { "기존 서버 데이터가 있어 가져오지 않았어요. 빈 계정에서만 가능해요." }
        // A separate device store is opened and closed just for this read, because the current
        // store is the account store.
        val local = LocalStore(getApplication<Application>()).use { it.load() }
        // Demo data and data that was never initialized are both refused.
        require(!local.demo && local.initialized) { "샘플 데이터는 서버로 가져올 수 없어요." }
        // Saved with base revision 0 and a new request id.
        val result = RemoteClient(active.url, active.token).save(local, 0, newId())
        store.save(result.data)
        session = active.copy(revision = result.revision)
        vault.save(session!!)
        _data.value = result.data
        connection.value = active.email + " · 기기 기록 가져옴 · v" + result.revision
    }

    /**
     * Runs action on IO under the mutex with busy set, turning failures into a message in error.
     * The launch returns at once, so callers learn the outcome only through state or an onSuccess
     * they schedule.
     */
    private fun remoteAction(action: suspend () -> Unit) {
        viewModelScope.launch {
            mutex.withLock {
                busy.value = true
                try {
                    withContext(Dispatchers.IO) { action() }
                } catch (e: IllegalArgumentException) {
                    // A refusal from require (as in change) shows its own message.
                    error.value = e.message ?: "입력 내용을 확인해 주세요."
                } catch (e: Exception) {
                    error.value = presentFailure(e)
                } finally {
                    busy.value = false
                }
            }
        }
    }

    fun loadMergeHistory() = remoteAction {
        val active = checkNotNull(session) { "서버 계정에 연결해 주세요." }
        merges.value = RemoteClient(active.url, active.token).mergeHistory()
    }

    /**
     * Holds the mutex for the whole request, so a preview waits for any running save or account
     * switch. It does not set busy, and failures propagate to the caller.
     */
    suspend fun previewMerge(sourceId: String, targetId: String, fields: Set<String>): JSONObject = mutex.withLock {
        val active = checkNotNull(session) { "병합은 서버 계정에 연결한 뒤 사용할 수 있어요." }
        withContext(Dispatchers.IO) {
            previewMergeRequest(active, sourceId, targetId, fields)
        }
    }

    fun mergePeople(sourceId: String, targetId: String, revision: Int, fields: Set<String>, requestId: String, onSuccess: () -> Unit) =
        identityMutation(onSuccess) { client, _ ->
            client.merge(sourceId, targetId, revision, fields, requestId)
        }

    fun undoMerge(id: String, requestId: String, onSuccess: () -> Unit) =
        identityMutation(onSuccess) { client, active ->
            client.undoMerge(id, active.revision, requestId)
        }

    /**
     * Runs a merge or undo through identityMutationResult under the mutex, then reloads the merge
     * history with the session as it stands after the mutation. Every failure goes through
     * presentFailure, and onSuccess runs only after both steps.
     */
    private fun identityMutation(
        onSuccess: () -> Unit,
        mutation: (RemoteClient, RemoteSession) -> RemoteSnapshot,
    ) {
        viewModelScope.launch {
            mutex.withLock {
                busy.value = true
                try {
                    val snapshot = withContext(Dispatchers.IO) {
                        val result = identityMutationResult(mutation)
                        // Shown at once, so a failed history reload below still leaves the merged
                        // data on screen for the next edit.
                        _data.value = result.data
                        val updated = session!!
                        merges.value = RemoteClient(updated.url, updated.token).mergeHistory()
                        result
                    }
                    // Set again on the launching dispatcher once the IO block has returned.
                    _data.value = snapshot.data
                    onSuccess()
                } catch (e: Exception) {
                    error.value = presentFailure(e)
                } finally {
                    busy.value = false
                }
            }
        }
    }

    suspend fun askServer(question: String, personId: String?, nvidia: Boolean, history: List<ChatTurn>): Answer {
        val active = session ?: throw IllegalStateException("설정에서 서버 계정에 연결해 주세요.")
        return withContext(Dispatchers.IO) {
            askServerCall(active, question, personId, nvidia, history)
        }
    }

    /**
     * Drops the session after a 401. Contact updates, the sync job, the vault and account-tied
     * state are cleared, while store, data, merges and the connection label stay as they are.
     */
    internal fun expireSession() {
        session?.let { ManagedContacts(getApplication<Application>(), ManagedContacts.scope(it)).setEnabled(false) }
        CardSyncJob.cancel(getApplication<Application>())
        vault.clear()
        briefingJob?.cancel()
        assistantFeed.value = AssistantFeed()
        googleState.value = JSONObject()
        googleAuthUrl.value = null
        session = null
        connected.value = false
        accountEmail.value = ""
        accountScope.value = ""
        phoneAutoUpdate.value = false
        liveCards.value = JSONObject()
    }

    /**
     * The branch order matters: a 401 while signed in also expires the session, while a 401 with
     * no session falls through to the later branches.
     */
    private fun presentFailure(e: Exception): String = when {
        e is RemoteHttpException && e.status == 401 && session != null -> {
            expireSession()
            "로그인이 만료됐어요. 다시 로그인해 주세요."
        }
        e is IOException -> "인터넷 연결을 확인하고 다시 시도해 주세요."
        e is RemoteHttpException -> e.message ?: "요청을 완료하지 못했어요. 다시 시도해 주세요."
        else -> "요청을 완료하지 못했어요. 입력 내용을 확인하고 다시 시도해 주세요."
    }

    /**
     * Builds a fresh client on each read and throws IllegalStateException when signed out;
     * runGoogle reads it once so both of its calls use one client.
     */
    private val google: RemoteClient get() {
        val active = checkNotNull(session) { "로그인이 필요해요." }
        return RemoteClient(active.url, active.token)
    }
    fun loadGoogle() = remoteAction {
        val previous = googleState.value.optJSONArray("jobs")?.optJSONObject(0)
        val state = google.request("GET", "/v1/integrations/google")
        googleState.value = state
        val latest = state.optJSONArray("jobs")?.optJSONObject(0)
        // Only the first job in jobs is compared. The data is refreshed when that job is done and
        // either has a different id or was not done before. Example: {id a, running} followed by
        // {id a, done} refreshes, {a, done} followed by {a, done} does not, and a done job with no
        // previous one refreshes.
        if (latest?.optString("status") == "done" && (
                previous?.optString("id") != latest.optString("id") ||
                    previous?.optString("status") != "done"
            )) refreshLocked()
    }
    fun connectGoogle(providers: List<String>, consent: Boolean) = remoteAction {
        // The url from the response is published in googleAuthUrl; getString fails when the
        // response has none.
        googleAuthUrl.value = google.request(
            "POST",
            "/v1/integrations/google/connect",
            JSONObject().put("providers", JSONArray(providers)).put("aiConsent", consent),
        ).getString("url")
    }
    fun runGoogle(days: Int) = remoteAction {
        val client = google
        client.request("POST", "/v1/integrations/google/run", JSONObject().put("days", days))
        googleState.value = client.request("GET", "/v1/integrations/google")
    }
    fun setGoogleAuto(enabled: Boolean) = remoteAction {
        googleState.value = google.request("PUT", "/v1/integrations/google/preferences", JSONObject().put("autoEnabled", enabled))
    }
    fun disconnectGoogle() = remoteAction { googleState.value = google.request("DELETE", "/v1/integrations/google") }

    /**
     * Live cards come from the refresh call at the start of refreshLocked, so the whole account is
     * reloaded.
     */
    fun loadLiveCards() = remoteAction { refreshLocked() }
    fun setCardSharing(enabled: Boolean) = remoteAction {
        val active = checkNotNull(session) { "서버 계정에 연결해 주세요." }
        liveCards.value = RemoteClient(active.url, active.token).request("PUT", "/v1/live-cards/sharing", JSONObject().put("enabled", enabled))
    }
    suspend fun resolveLiveCard(url: String): JSONObject {
        val token = checkNotNull(LiveCardLink.token(url)) { "SAI X 연결 명함 주소를 확인해 주세요." }
        val active = checkNotNull(session) { "설정에서 서버 계정에 연결해 주세요." }
        return withContext(Dispatchers.IO) { resolveLiveCard(active, token) }
    }
    fun disconnectCard(peerId: String) = remoteAction {
        val active = checkNotNull(session) { "서버 계정에 연결해 주세요." }
        liveCards.value = RemoteClient(active.url, active.token).request("DELETE", "/v1/live-cards/connections/$peerId")
    }

    /**
     * Must run with the mutex held, after liveCards is current. When updates are on, it schedules
     * CardSyncJob and syncs only the people whose links are both mutual and sharing; otherwise it
     * only reads the status. Example: p1 mutual and sharing, p2 mutual but not sharing, and only
     * p1 is synced.
     */
    private fun syncManagedContacts() {
        val active = session ?: return
        val managed = ManagedContacts(getApplication<Application>(), ManagedContacts.scope(active))
        phoneAutoUpdate.value = managed.enabled()
        if (managed.enabled()) {
            CardSyncJob.schedule(getApplication<Application>())
            // Missing links count as none, so nobody is synced.
            val links = liveCards.value.optJSONArray("links") ?: JSONArray()
            val mutual = List(links.length()) { links.getJSONObject(it) }
                .filter { it.optBoolean("mutual") && it.optBoolean("sharing") }
                .mapTo(mutableSetOf()) { it.getString("personId") }
            phoneStatus.value = managed.sync(_data.value.people.filter { it.id in mutual })
        }
        else phoneStatus.value = managed.status()
        phoneHistory.value = managed.history()
    }

    fun setPhoneAutoUpdate(enabled: Boolean) = remoteAction {
        val active = checkNotNull(session) { "서버 계정에 연결해 주세요." }
        val managed = ManagedContacts(getApplication<Application>(), ManagedContacts.scope(active))
        // Permission is checked only when turning updates on; turning them off always goes
        // through.
        require(!enabled || managed.permitted()) { "연락처 권한을 허용한 뒤 다시 켜 주세요." }
        managed.setEnabled(enabled)
        phoneAutoUpdate.value = enabled
        // Turning on reloads through refreshLocked, whose syncManagedContacts schedules the job
        // and writes contacts.
        if (enabled) refreshLocked() else CardSyncJob.cancel(getApplication<Application>())
    }

    fun restorePhoneContact() = remoteAction {
        val active = checkNotNull(session) { "서버 계정에 연결해 주세요." }
        val managed = ManagedContacts(getApplication<Application>(), ManagedContacts.scope(active))
        // The status text comes from restoreLatest; afterward the switch shows off and the
        // background job is cancelled.
        phoneStatus.value = managed.restoreLatest()
        phoneAutoUpdate.value = false
        CardSyncJob.cancel(getApplication<Application>())
        phoneHistory.value = managed.history()
    }

    override fun onCleared() {
        // Closes whichever store is current, device or account.
        store.close()
    }

}
