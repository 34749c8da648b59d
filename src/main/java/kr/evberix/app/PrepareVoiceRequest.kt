/*
 * Posts text, kind and label to the voice preparation endpoint, adding today's date in the
 * device's default time zone as an ISO yyyy-MM-dd referenceDate.
 */
package kr.evberix.app

import java.time.LocalDate
import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import org.json.JSONObject

internal suspend fun prepareVoiceRequest(session: RemoteSession, text: String, kind: String, label: String): JSONObject =
    RemoteClient(session.url, session.token).request("POST", "/v1/voice/prepare", JSONObject()
        .put("text", text)
        .put("kind", kind)
        .put("label", label)
        .put("referenceDate", LocalDate.now().toString()), true)
