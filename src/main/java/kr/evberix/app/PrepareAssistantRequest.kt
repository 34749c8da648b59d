/*
 * Asks the server to prepare an assistant draft for one card in the given mode, then decodes the
 * reply with AssistantCodec, waiting up to 95 seconds.
 */
package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import kr.evberix.app.domain.AssistantCodec
import kr.evberix.app.domain.AssistantDraft
import org.json.JSONObject

internal suspend fun prepareAssistantRequest(session: RemoteSession, cardId: String, mode: String): AssistantDraft =
    AssistantCodec.draft(RemoteClient(session.url, session.token).request("POST", "/v1/assistant/cards/$cardId/prepare", JSONObject().put("mode", mode), readTimeoutMs = 95_000))
