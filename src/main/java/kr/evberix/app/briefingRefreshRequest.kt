/*
 * Asks the server to regenerate the assistant briefing, passing force and allowing a 185-second
 * read timeout.
 */
package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import org.json.JSONObject

suspend fun briefingRefreshRequest(session: RemoteSession, force: Boolean): JSONObject =
    RemoteClient(session.url, session.token).request("POST", "/v1/assistant/briefing/refresh", JSONObject().put("force", force), readTimeoutMs = 185_000)
