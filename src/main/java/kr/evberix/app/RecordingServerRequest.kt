/*
 * Sends any method to a path under /v1/voice/recordings, with path appended as given, and allows a
 * 185-second read timeout.
 */
package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import org.json.JSONObject

internal suspend fun recordingServerRequest(session: RemoteSession, method: String, path: String, body: JSONObject?): JSONObject =
    RemoteClient(session.url, session.token).request(method, "/v1/voice/recordings$path", body, readTimeoutMs = 185_000)
