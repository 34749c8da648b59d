/*
 * Posts a base64 card image to the server extraction endpoint under the given session, with no QR
 * live-card check.
 */
package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession

import org.json.JSONObject

fun extractOwnCardBody(
    session: RemoteSession,
    imageBase64: String,
): JSONObject =
    RemoteClient(session.url, session.token).request(
        "POST",
        "/v1/cards/extract",
        JSONObject().put("imageBase64", imageBase64),
        readTimeoutMs = 185_000,
    )
