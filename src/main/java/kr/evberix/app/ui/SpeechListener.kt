/*
 * Drives continuous dictation. Each final recognition result goes to appendText with the raw,
 * partial and result states, and while recording is still on, listening restarts after a short
 * delay. Partial results overwrite the partial state as they arrive. The shared alive flag makes
 * every callback and every queued restart do nothing once it is cleared. The handler holds those
 * queued restarts.
 */
package kr.evberix.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SpeechListener(
    private val alive: Ref.BooleanRef,
    private val partialDelegate: MutableState<String>,
    private val handler: Handler,
    private val rawState: State<String>,
    private val recordingState: State<Boolean>,
    private val rawDelegate: MutableState<String>,
    private val resultDelegate: MutableState<JSONObject?>,
    private val finishingDelegate: MutableState<Boolean>,
    private val recordingDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String>,
    private val speech: SpeechRecognizer?,
    private val intent: Intent,
    private val partialState: State<String>
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) = Unit
    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit
    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    override fun onResults(results: Bundle?) {
        if (!alive.element) return
        // Clears every restart still queued on the handler, so the restart scheduled below is the
        // only one pending.
        handler.removeCallbacksAndMessages(null)
        appendText(
            currentValue = rawState,
            next = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                .orEmpty(),
            rawState = rawDelegate,
            partial = partialDelegate,
            result = resultDelegate
        )
        finishingDelegate.value = false
        // Stop shortly before the 12,000-character limit.
        if (rawState.value.length >= 11900) {
            // This leaves a 100-character margin under 12,000: for example, raw text of 11,950
            // characters ends recording with a message instead of restarting.
            recordingDelegate.value = false
            errorDelegate.value = "한 번에 12,000자까지 정리할 수 있어요."
        } else if (recordingState.value) {
            // The restart checks alive and recording again because either can change during the
            // 400 ms wait.
            handler.postDelayed({
                if (alive.element && recordingState.value) speech?.startListening(intent)
            }, 400L)
        }
    }

    override fun onError(error: Int) {
        if (!alive.element) return
        // Finishing is cleared on every error, whether or not recording is on.
        finishingDelegate.value = false
        // A no-match or speech timeout just restarts listening while recording.
        if (recordingState.value &&
            error in setOf(SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        ) {
            handler.postDelayed({
                if (alive.element && recordingState.value) {
                    speech?.startListening(intent)
                }
            }, 650L)
        } else if (recordingState.value) {
            // Any other error while recording ends recording and passes the last partial text to
            // appendText before the error code is shown.
            recordingDelegate.value = false
            appendText(
                currentValue = rawState,
                next = partialState.value,
                rawState = rawDelegate,
                partial = partialDelegate,
                result = resultDelegate
            )
            errorDelegate.value =
                "음성 인식이 중단됐어요 ($error). 네트워크와 마이크를 확인한 뒤 이어서 말할 수 있어요."
        }
    }

    override fun onPartialResults(partialResults: Bundle?) {
        if (!alive.element) return
        // The partial text is replaced, not accumulated; a missing bundle or empty list gives an
        // empty string.
        partialDelegate.value =
            partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                .orEmpty()
    }
}
