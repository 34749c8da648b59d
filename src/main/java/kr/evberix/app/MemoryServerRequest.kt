/*
 * Sends any method to a path under /v1/memory, with path appended as given, and allows a
 * 185-second read timeout.
 */
package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import org.json.JSONObject

internal suspend fun memoryServerRequest(session: RemoteSession, method: String, path: String, body: JSONObject?): JSONObject =
    RemoteClient(session.url, session.token).request(method, "/v1/memory$path", body, readTimeoutMs = 185_000)
