package kr.evberix.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kr.evberix.app.domain.Person
import org.json.JSONArray
import org.json.JSONObject

/** Structures dictated text: (raw text, kind, label) -> fields. ui/IeumApp.kt provides vm.prepareVoice. */
val LocalVoiceAssistant = staticCompositionLocalOf<(suspend (String, String, String) -> JSONObject)?> { null }

/** The people a spoken person selection may name. ui/IeumApp.kt provides the current list. */
val LocalVoicePeople = compositionLocalOf<List<Person>> { emptyList() }

/**
 * The text the voice assistant gave for [key], trimmed; an array is joined with ", ". Null when the
 * key is missing, null or blank, so the caller leaves its field as it is.
 */
fun JSONObject.voiceValue(key: String): String? = when (val value = opt(key)) {
    null, JSONObject.NULL -> null
    is JSONArray -> (0 until value.length()).map { value.optString(it).trim() }.filter { it.isNotEmpty() }.joinToString(", ")
    else -> value.toString().trim()
}.takeIf { !it.isNullOrEmpty() }

@JvmName("voiceValueOf")
fun voiceValue(fields: JSONObject, key: String): String? = fields.voiceValue(key)

/**
 * Commits a recognised piece to the raw text, one space apart and at most 12,000 characters, and
 * clears the partial text. New text makes an earlier structured result stale, so it is dropped.
 */
internal fun appendText(
    currentValue: State<String>,
    next: String,
    rawState: MutableState<String>,
    partial: MutableState<String>,
    result: MutableState<JSONObject?>
) {
    partial.value = ""
    val text = next.trim()
    if (text.isEmpty()) return
    rawState.value = listOf(currentValue.value.trim(), text).filter { it.isNotEmpty() }.joinToString(" ").take(12000)
    result.value = null
}

@Composable
fun VoiceInputButton(label: String, modifier: Modifier, compact: Boolean = false, onResult: (JSONObject) -> Unit) {
    VoiceInputButton(label, "text", compact, modifier, onResult)
}

/**
 * Dictation: listens with the SpeechRecognizer until the user finishes, then has the assistant
 * structure the text as [kind] and hands the fields to [onResult]. Compact shows only the microphone
 * (for a text field's trailing icon); otherwise the label stands beside it.
 */
@Composable
fun VoiceInputButton(
    label: String,
    kind: String = "text",
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    onResult: (JSONObject) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val assistant = LocalVoiceAssistant.current
    val people = LocalVoicePeople.current
    val deliver by rememberUpdatedState(onResult)
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    val raw = remember { mutableStateOf("") }
    val partial = remember { mutableStateOf("") }
    val recording = remember { mutableStateOf(false) }
    val finishing = remember { mutableStateOf(false) }
    val processing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<JSONObject?>(null) }
    val alive = remember { Ref.BooleanRef() }
    val handler = remember { Handler(Looper.getMainLooper()) }
    val intent = remember {
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    }
    // Made on the first use, so a screen full of fields holds no recognizer until one is spoken
    // into.
    val speech = remember { mutableStateOf<SpeechRecognizer?>(null) }

    // With a partial text pending, the recognizer is asked for its final result (finishing until
    // it answers); with none, nothing is in flight and listening is cancelled.
    fun stop() {
        if (!recording.value) return
        recording.value = false
        handler.removeCallbacksAndMessages(null)
        if (partial.value.isNotBlank()) { finishing.value = true; speech.value?.stopListening() } else speech.value?.cancel()
    }

    fun close() {
        stop()
        speech.value?.cancel()
        open = false; finishing.value = false; raw.value = ""; partial.value = ""; error.value = ""; result.value = null
    }

    // A spoken person selection must name one of the people the user has.
    suspend fun structure() {
        requestAssistant(assistant, kind, label, processing, error, result, raw)
        val fields = result.value ?: return
        if (kind == "person-selection" && people.none { it.id == fields.voiceValue("personId") }) {
            error.value = "말한 인맥을 찾지 못했어요. 다시 말하거나 목록에서 선택해 주세요."
            return
        }
        deliver(fields)
        close()
    }

    fun begin() {
        raw.value = ""; partial.value = ""; error.value = ""; result.value = null; finishing.value = false
        recording.value = true
        // A new recognizer starts listening from the effect below, once its listener is set.
        val current = speech.value
        if (current == null) speech.value = SpeechRecognizer.createSpeechRecognizer(context) else current.startListening(intent)
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) begin() else error.value = "음성 입력에는 마이크 권한이 필요해요. 권한을 허용한 뒤 다시 눌러 주세요."
    }

    fun start() {
        open = true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) begin()
        else permission.launch(Manifest.permission.RECORD_AUDIO)
    }

    DisposableEffect(speech.value, lifecycleOwner) {
        val recognizer = speech.value
        alive.element = true
        recognizer?.setRecognitionListener(
            SpeechListener(alive, partial, handler, raw, recording, raw, result, finishing, recording, error, recognizer, intent, partial)
        )
        if (recording.value) recognizer?.startListening(intent)
        // Leaving the app ends the dictation; the words heard so far stay.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) stop() }
        lifecycleOwner.lifecycle.addObserver(observer)
        SpeechRecognizerDisposable(alive, handler, recognizer, lifecycleOwner, observer)
    }

    if (compact) {
        IconButton(::start, modifier) { Icon(Icons.Outlined.Mic, contentDescription = label, tint = AccentInk) }
    } else {
        TextButton(::start, modifier) {
            Icon(Icons.Outlined.Mic, contentDescription = null, modifier = Modifier.size(20.dp), tint = AccentInk)
            Spacer(Modifier.width(6.dp))
            Text(label, color = AccentInk)
        }
    }

    if (open) {
        // Once listening has ended and the last result is in, the text is structured without
        // another tap; after a failure the button below retries.
        LaunchedEffect(recording.value, finishing.value) {
            if (!recording.value && !finishing.value && raw.value.isNotBlank() && result.value == null && error.value.isBlank()) structure()
        }
        AlertDialog(
            onDismissRequest = { if (!processing.value) close() },
            confirmButton = {
                if (recording.value) TextButton(::stop) { Text("말하기 끝") }
                else TextButton(
                    { scope.launch { structure() } },
                    enabled = raw.value.isNotBlank() && !finishing.value && !processing.value,
                ) { Text("정리해서 입력") }
            },
            dismissButton = { TextButton(::close, enabled = !processing.value) { Text("취소") } },
            title = { Text(label) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        when {
                            recording.value -> "듣고 있어요. 다 말하면 ‘말하기 끝’을 눌러 주세요."
                            finishing.value -> "인식을 마무리하고 있어요…"
                            processing.value -> "OpenAI로 정리하고 있어요…"
                            else -> "인식한 내용을 정리해 입력창에 채워요."
                        },
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (processing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                    val heard = listOf(raw.value, partial.value).filter { it.isNotBlank() }.joinToString(" ")
                    if (heard.isNotBlank()) Text(heard)
                    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
}
