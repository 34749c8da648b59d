/*
 * Uploads the recording file with its id and duration through a client built from the given
 * session; transcribeRecording calls it on IO.
 */
package kr.evberix.app

import java.io.File
import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import org.json.JSONObject

internal suspend fun IeumViewModel.uploadTranscription(s: RemoteSession, id: String, file: File, durationMs: Long): JSONObject {
            return RemoteClient(s.url, s.token).uploadVoice(id, file, durationMs)
}
