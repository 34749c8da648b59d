/*
 * Ends a Compose DisposableEffect for the recording screen: on dispose it detaches the lifecycle
 * observer from its owner, then stops the voice capture.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kr.evberix.app.data.VoiceCapture

class RecordingScreenDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val scope: DisposableEffectScope,
    private val capture: VoiceCapture
) : DisposableEffectResult {
    override fun dispose() {
        // Removed before capture is stopped, so the observer gets no further lifecycle events from
        // this owner during disposal.
        owner.lifecycle.removeObserver(observer)
        // Stopping may fail if capture never started; ignore that.
        runCatching { capture.stop() }
    }
}
