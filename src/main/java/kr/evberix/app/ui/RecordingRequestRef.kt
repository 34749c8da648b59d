package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import org.json.JSONObject

/**
 * Arity 4 includes the Continuation. The third argument stays nullable, matching JSONObject? in
 * the function type.
 */
internal class RecordingRequestRef(private val receiver: Any?) : suspend (String, String, JSONObject?) -> JSONObject {
    override suspend fun invoke(p1: String, p2: String, p3: JSONObject?): JSONObject =
        (receiver as IeumViewModel).recordingRequest(p1, p2, p3)
}
