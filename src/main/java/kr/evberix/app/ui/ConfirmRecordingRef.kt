/*
 * Exposes confirmRecording of an untyped receiver as a three-argument function, casting the
 * receiver to IeumViewModel on every call.
 */
package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import org.json.JSONObject

internal class ConfirmRecordingRef(private val receiver: Any?) : (String, JSONObject, () -> Unit) -> Unit {
    override fun invoke(id: String, value: JSONObject, onSuccess: () -> Unit) {
        (receiver as IeumViewModel).confirmRecording(id, value, onSuccess)
    }
}
