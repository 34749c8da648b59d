/*
 * A suspending function that casts its receiver to IeumViewModel and returns the JSON object from
 * recordingRequest for a method, a path and an optional body.
 */
package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import org.json.JSONObject

internal class RecordingRequestRef(private val receiver: Any?) : suspend (String, String, JSONObject?) -> JSONObject {
    override suspend fun invoke(method: String, path: String, body: JSONObject?): JSONObject =
        (receiver as IeumViewModel).recordingRequest(method, path, body)
}
