/*
 * Tears down speech recognition when the Compose effect is disposed. Alive is cleared first so
 * late recognizer callbacks do nothing. Then queued restarts are removed, the recognizer is
 * cancelled and destroyed, and the lifecycle observer is unregistered.
 */
package kr.evberix.app.ui

import android.os.Handler
import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class SpeechRecognizerDisposable(
    private val alive: Ref.BooleanRef,
    private val handler: Handler,
    private val speech: SpeechRecognizer?,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        alive.element = false
        handler.removeCallbacksAndMessages(null)
        speech?.cancel()
        speech?.destroy()
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
