package kr.evberix.app.ui

import java.io.File
import kr.evberix.app.IeumViewModel
import org.json.JSONObject

/**
 * A bound reference to the suspending transcribeRecording with its three visible parameters.
 */
internal class TranscribeRecordingRef(private val receiver: Any?) : suspend (String, File, Long) -> JSONObject {
    override suspend fun invoke(id: String, file: File, durationMs: Long): JSONObject =
        (receiver as IeumViewModel).transcribeRecording(id, file, durationMs)
}
