/*
 * Posts a Base64 card image with an autoCrop flag to /v1/cards/prepare and returns the server's
 * JSON reply.
 */
package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import kr.evberix.app.domain.CardPoint
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun prepareCardPhotoRequest(
    session: RemoteSession,
    imageBase64: String,
    autoCrop: Boolean,
    corners: List<CardPoint>?,
): JSONObject {
    val body = JSONObject().put("imageBase64", imageBase64).put("autoCrop", autoCrop)
    // Corners are sent only when given, each as an [x, y] array in list order, and null leaves the
    // field out.
    corners?.let { value ->
        body.put("corners", JSONArray().also { array -> value.forEach { array.put(JSONArray().put(it.x).put(it.y)) } })
    }
    return RemoteClient(session.url, session.token).request("POST", "/v1/cards/prepare", body, true)
}
