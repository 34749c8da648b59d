// Device stand-in: the speech recognizer's main-thread check (android.speech.SpeechRecognizerImpl).
// On a phone the screens' coroutines resume on the main thread; under the compose test rule they resume
// on the worker thread that finished their request (its UnconfinedTestDispatcher), so the check would
// refuse calls a phone accepts. All else is Robolectric's own recognizer shadow (registered in
// src/test/resources/robolectric.properties).
package kr.evberix.app.stubs

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSpeechRecognizerImpl

@Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 35)
class SpeechRecognizerThread : ShadowSpeechRecognizerImpl() {
    companion object {
        @JvmStatic @Implementation fun checkIsCalledFromMainThread() = Unit
    }
}
