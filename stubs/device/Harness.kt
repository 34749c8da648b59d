// The start's device: runs MainActivity under Robolectric and plays the user and the phone's parts a
// test machine lacks (keystore, phone contacts, camera, gallery, document picker, permission answers, microphone,
// speech recognizer, job runs). Reads actions one a line and prints the texts on screen after each.
package kr.evberix.app.stubs

import android.app.Activity
import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kr.evberix.app.IeumViewModel
import kr.evberix.app.MainActivity
import kr.evberix.app.data.CardSyncJob
import kr.evberix.app.data.ManagedContacts
import kr.evberix.app.data.RemoteClient
import kr.evberix.app.domain.newId
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import sun.misc.Unsafe

// On a phone the screens' coroutines resume on the main thread. The compose rule's dispatcher is unconfined, so
// a screen coroutine whose request ends on an IO worker resumes there, and the screens then recompose and apply there
// beside the main thread (main-thread-only calls such as a lifecycle observer or the speech recognizer throw, states
// race). This dispatcher behind the rule's frame clock leaves the main thread unconfined and posts the rest to it.
private class MainThreadResume : CoroutineDispatcher() {
    private val main by lazy { Handler(Looper.getMainLooper()) }
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) { main.post(block) }
}

// The screens' delays run on the rule's clock, which the harness moves on as real time passes. This counts the short
// ones (a search's debounce, a timer's tick), so that settling waits until their work has had time to show.
@OptIn(InternalCoroutinesApi::class)
private class ShortDelays(private val inner: Delay) : Delay by inner {
    @Volatile var count = 0
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        if (timeMillis <= 1_000) count++
        inner.scheduleResumeAfterDelay(timeMillis, continuation)
    }

    companion object {
        /** Puts a counter around the Delay kept in [field] of [owner]. */
        fun around(owner: Any, field: java.lang.reflect.Field) = ShortDelays(field.get(owner) as Delay).also { field.set(owner, it) }
    }
}

class Harness(private val compose: ComposeTestRule, private val out: (String) -> Unit = ::println) {
    private val shortDelays: ShortDelays

    init {
        fun Any.field(name: String) = generateSequence<Class<*>>(javaClass) { it.superclass }
            .firstNotNullOf { type -> type.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }
        val clock = compose.field("environment").get(compose).let { it.field("frameClock").get(it) }
        val interceptor = clock.field("frameDeferringInterceptor").get(clock)
        interceptor.field("parentDispatcher").set(interceptor, MainThreadResume())
        shortDelays = ShortDelays.around(interceptor, interceptor.field("\$\$delegate_0"))
    }

    private var scenario: ActivityScenario<MainActivity>? = null
    private var started: Intent? = null
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private var answeredPermission: Any? = null
    private val printed = mutableListOf<String>()
    // The newest link the app shared through the share sheet (seen by `intents`); "{shared}" in a line stands for it.
    private var shared = ""
    // The phone's contacts (ContactsProvider), registered at the first launch and kept over restarts.
    private var contacts: ContactsProvider? = null

    /** The texts printed by the latest `screen` (or action), one line each. */
    val lastScreen: List<String> get() = printed.toList()

    fun run(script: String) = script.lines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach(::act)

    fun act(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim().replace("{shared}", shared)
        out("> $line")
        if (scenario == null && word != "link") launch(null)
        when (word) {
            "start" -> launch(null)
            "restart" -> { close(); launch(null) }
            "tap" -> tap(rest)
            "type" -> type(rest.substringBefore(" = "), rest.substringAfter(" = ", ""))
            "back" -> onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "wait" -> settle(60_000, spinners = true)
            "screen" -> Unit
            "shot" -> shot(File(rest))
            "link" -> link(Uri.parse(rest))
            "camera" -> camera(File(rest))
            "pick" -> answer(MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_GET_CONTENT) { Intent().setData(Uri.fromFile(copy(File(rest)))) }
            "save" -> answer(Intent.ACTION_CREATE_DOCUMENT) { Intent().setData(Uri.fromFile(File(rest).absoluteFile.apply { parentFile?.mkdirs() })) }
            "allow", "deny" -> permission(word == "allow")
            "say" -> say(rest)
            "record" -> record(File(rest))
            "runjobs" -> runJobs()
            "intents" -> intents()
            "othercard" -> otherCard(rest)
            "contacts" -> contacts(rest)
            else -> error("unknown action: $line")
        }
        if (word != "wait") settle(15_000)
        printed.clear(); printed += texts()
        printed.forEach { out("  $it") }
    }

    /** Starts the app unless it runs already. */
    fun launch(intent: Intent?) {
        if (scenario != null && intent == null) return
        scenario?.close()
        install()
        if (contacts == null) contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        resetViewModelFactory()
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
        started = onActivity { it.intent }
        settle(15_000)
    }

    // A link delivered to the running activity replaces its intent, and ActivityScenario knows its activity by
    // the intent it started it with: that intent goes back first, or closing waits for ever.
    fun close() { started?.let { intent -> scenario?.onActivity { it.intent = intent } }; scenario?.close(); scenario = null }

    private fun <T> onActivity(block: (MainActivity) -> T): T {
        if (scenario == null) launch(null)
        var result: Result<T>? = null
        scenario!!.onActivity { result = runCatching { block(it) } }
        return result!!.getOrThrow()
    }

    val viewModel: IeumViewModel get() = onActivity { ViewModelProvider(it)[IeumViewModel::class.java] }

    // AndroidViewModelFactory keeps the first Application in a static; a new app (next test) needs it cleared.
    private fun resetViewModelFactory() {
        val type = ViewModelProvider.AndroidViewModelFactory::class.java
        (listOf(type) + type.declaredClasses).forEach { owner ->
            owner.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == type }.forEach {
                it.isAccessible = true; it.set(null, null)
            }
        }
        // FileProvider keeps each authority's roots (the first app's data folder) in a static as well.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    // Time passes as on a phone: each poll moves the compose clock (the screens' delays) and the main looper's clock
    // (SystemClock, posted work) on by the real time since the previous poll.
    private var clockAt = System.currentTimeMillis()

    private fun passTime() {
        val now = System.currentTimeMillis()
        val step = now - clockAt
        clockAt = now
        if (step <= 0) return
        compose.mainClock.advanceTimeBy(step)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
    }

    /**
     * Lets compose, the main looper and the app's background work settle: no busy flag, same texts three polls in a
     * row, and for 400 ms once a screen has waited on a short delay.
     */
    fun settle(timeoutMs: Long, spinners: Boolean = false) {
        if (scenario == null) return
        val end = System.currentTimeMillis() + timeoutMs
        var last: List<String>? = null
        var stable = 0
        var since = 0L
        val delays = shortDelays.count
        while (System.currentTimeMillis() < end) {
            passTime()
            compose.waitForIdle()
            val vm = viewModel
            val now = texts()
            // `wait` also waits out a running spinner (a screen's own request, e.g. the recording history's page).
            val spinning = spinners && compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes(false).isNotEmpty()
            if (!vm.busy.value && !vm.loading.value && !spinning && now == last) { if (++stable >= 3 && (shortDelays.count == delays || System.currentTimeMillis() - since >= 400)) return } else { stable = 0; since = System.currentTimeMillis() }
            last = now
            Thread.sleep(80)
        }
    }

    /** Every text on screen, dialogs last; fields as {label: value}, buttons in [ ], switches with on/off. */
    fun texts(): List<String> {
        if (scenario == null) return listOf("(app not started)")
        val lines = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            val c = node.config
            val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text.replace("\n", " ") }.orEmpty()
            val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
            val description = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ").orEmpty()
            val state = c.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) " (on)" else " (off)" }.orEmpty()
            val label = listOf(text, description).filter { it.isNotBlank() }.joinToString(" · ") + (if (c.contains(SemanticsProperties.Disabled)) " (disabled)" else "")
            when {
                edit != null -> lines += "{$label: $edit}"
                c.getOrNull(SemanticsActions.OnClick) != null && (label.isNotBlank() || state.isNotBlank()) -> lines += "[$label]$state"
                label.isNotBlank() -> lines += label + state
            }
            node.children.forEach(::visit)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::visit)
        return lines
    }

    private fun find(matcher: SemanticsMatcher, what: String, nth: Int = 1): SemanticsNodeInteraction {
        fun all() = compose.onAllNodes(matcher).fetchSemanticsNodes(atLeastOneRootRequired = false)
        if (all().isEmpty()) {
            // Lazy lists compose only the rows in view: scroll each one to the node.
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes(false).indices.forEach { i ->
                if (all().isEmpty()) runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(matcher) }
            }
        }
        val nodes = all()
        check(nodes.isNotEmpty()) { "nothing on screen matches $what" }
        // The topmost window (a dialog) comes last; take its first match (or its nth).
        val root = nodes.last().root
        val index = nodes.indices.filter { nodes[it].root == root }.getOrNull(nth - 1) ?: error("no match #$nth for $what")
        return compose.onAllNodes(matcher)[index].also { runCatching { it.performScrollTo() } }
    }

    private fun tap(line: String) {
        // "tap TEXT #2" taps the second control with that text in the topmost window (two pickers with one label).
        val suffix = Regex(" #(\\d+)$").find(line)
        val nth = suffix?.groupValues?.get(1)?.toInt() ?: 1
        val text = suffix?.let { line.removeRange(it.range) } ?: line
        val label = hasText(text) or hasContentDescription(text)
        val direct = label and hasClickAction()
        // A checkbox with no label of its own is tapped through the text beside it: the text just after
        // it, else just before (rows add no semantics node, so a whole column's controls are siblings).
        fun beside(step: Int) = isToggleable() and hasClickAction() and SemanticsMatcher("beside \"$text\"") { node ->
            val siblings = node.parent?.children.orEmpty()
            siblings.getOrNull(siblings.indexOfFirst { it.id == node.id } + step)?.let(label::matches) == true
        }
        fun any(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes(false).isNotEmpty()
        val matcher = if (any(direct)) direct else if (any(beside(1))) beside(1) else direct or beside(-1)
        val control = find(matcher, "a control \"$text\"", nth)
        // A disabled control still carries its click action in the semantics; a finger's tap does nothing.
        if (SemanticsProperties.Disabled in control.fetchSemanticsNode().config) out("  (\"$text\" is disabled)")
        else control.performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun type(label: String, value: String) {
        find(hasSetTextAction() and (hasText(label) or hasContentDescription(label)), "a field \"$label\"").performTextReplacement(value)
    }

    private fun shot(file: File) {
        onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        out("  (screenshot ${file.path})")
    }

    private fun link(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (scenario == null) return launch(intent)
        onActivity { activity ->
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(activity, intent)
        }
    }

    /** Answers the newest pending request of one of [actions] (the camera, the gallery, the document picker). */
    private fun answer(vararg actions: String, result: (Intent) -> Intent?) = onActivity { activity ->
        val shadow = shadowOf(activity)
        val request = generateSequence { shadow.nextStartedActivityForResult }.lastOrNull { it.intent.action in actions }
            ?: error("no pending request for ${actions.joinToString()}")
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result(request.intent))
    }

    private fun camera(file: File) = answer(MediaStore.ACTION_IMAGE_CAPTURE) { request ->
        @Suppress("DEPRECATION") val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) ?: error("the camera got no output")
        app.contentResolver.openOutputStream(output)!!.use { stream -> file.inputStream().use { it.copyTo(stream) } }
        null
    }

    // A picked file is the gallery's own copy.
    private fun copy(file: File): File = File(app.cacheDir, "gallery-${file.name}").also { file.copyTo(it, overwrite = true) }

    private fun permission(allow: Boolean) = onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        check(request != null && request !== answeredPermission) { "no pending permission request" }
        answeredPermission = request
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // As the system's answer does: the request is over, so the activity may ask again (else it cancels the next one).
        Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(activity, false)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        out("  (${if (allow) "allowed" else "denied"} ${request.requestedPermissions.joinToString { it.removePrefix("android.permission.") }})")
    }

    private fun say(text: String) = onActivity {
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: error("nothing is listening")
        shadowOf(recognizer).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
    }

    // The microphone hears the file: it becomes what the recorder writes to its output file.
    private fun record(file: File) {
        val pending = File(app.filesDir, "voice-capture").walk().filter { it.name == "pending.json" }.maxByOrNull { it.lastModified() } ?: error("nothing is recording")
        val id = org.json.JSONObject(pending.readText()).getString("id")
        file.copyTo(File(pending.parentFile, "$id.m4a"), overwrite = true)
        out("  (recorded ${file.length()} bytes)")
    }

    /** Runs every scheduled job once, as the phone's scheduler would, and waits for each to finish. */
    private fun runJobs() {
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        scheduler.allPendingJobs.forEach { job ->
            check(job.service.className == CardSyncJob::class.java.name) { "unknown job ${job.service}" }
            val service = Robolectric.buildService(CardSyncJob::class.java).create().get()
            val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
            service.onStartJob(unsafe.allocateInstance(JobParameters::class.java) as JobParameters)
            val end = System.currentTimeMillis() + 30_000
            while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50) }
            out("  (job ${job.id} ${if (shadowOf(service).isJobFinished) "finished" else "still running"}${if (shadowOf(service).isRescheduleNeeded) ", retry asked" else ""})")
        }
        if (scheduler.allPendingJobs.isEmpty()) out("  (no scheduled jobs)")
    }

    /** `contacts FILE` adds the file's contacts to the phone; `contacts` alone prints the phone's contacts. */
    private fun contacts(file: String) {
        if (file.isNotEmpty()) return out("  (${contacts!!.seed(File(file))} phone contacts added)")
        phoneContacts().ifEmpty { listOf("no phone contacts") }.forEach { out("  ($it)") }
    }

    /** The phone's contacts, one line each; the ones the app keeps end in " (SAI X)". */
    fun phoneContacts(): List<String> {
        val rows = mutableListOf<Triple<Long, String, String>>()
        contacts!!.query(ContactsContract.Data.CONTENT_URI, arrayOf("contact_id", "mimetype", "data1", "data4"), null, null, "contact_id, _id").use {
            while (it.moveToNext()) rows += Triple(it.getLong(0), it.getString(1), listOfNotNull(it.getString(2), it.getString(3)).filter(String::isNotBlank).joinToString(" "))
        }
        return rows.groupBy { it.first }.map { (id, data) ->
            val managed = if (data.any { it.second == ManagedContacts.MIME }) " (SAI X)" else ""
            "phone contact $id: ${data.filter { it.second != ManagedContacts.MIME }.joinToString(" · ") { it.third }}$managed"
        }
    }

    /** `othercard EMAIL PASSWORD FIELD = VALUE`: the account's other phone changes one field of its own card. */
    private fun otherCard(line: String) {
        val (email, password, field) = line.substringBefore(" = ").split(' ')
        val value = line.substringAfter(" = ")
        val session = RemoteClient("https://api.cardserver.example").authenticate(email, password, false)
        RemoteClient(session.url, session.token).run {
            val now = load()
            val card = now.data.card.run {
                when (field) { "name" -> copy(name = value); "organization" -> copy(organization = value); "role" -> copy(role = value); "phone" -> copy(phone = value); "email" -> copy(email = value); else -> error("unknown card field: $field") }
            }
            save(now.data.copy(card = card), now.revision, newId())
        }
        out("  (another phone of $email saved its card's $field = $value)")
    }

    private fun intents() {
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            val inner = if (intent.action == Intent.ACTION_CHOOSER) @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) else null
            val shown = inner ?: intent
            Regex("(https|saix)://\\S+").findAll(shown.getStringExtra(Intent.EXTRA_TEXT).orEmpty()).lastOrNull()?.let { shared = it.value }
            out("  (intent ${shown.action} ${shown.dataString ?: ""} ${shown.type ?: ""} ${shown.getStringExtra(Intent.EXTRA_TEXT) ?: ""})".replace(Regex(" +"), " "))
        }
    }
}
