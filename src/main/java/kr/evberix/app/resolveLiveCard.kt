/*
 * Resolves a live-card token on the server and repackages the reply with the token, the version,
 * and fixed Korean rawText and warnings.
 */
package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import org.json.JSONArray
import org.json.JSONObject

suspend fun resolveLiveCard(session: RemoteSession, token: String): JSONObject {
    val response = RemoteClient(session.url, session.token).request("POST", "/v1/live-cards/resolve", JSONObject().put("token", token))
    // Throws JSONException when the reply lacks card or an integer version.
    return JSONObject().put("fields", response.getJSONObject("card")).put("liveToken", token).put("liveVersion", response.getInt("version"))
        .put("rawText", "SAI X 계정에서 공유한 연결 명함").put("warnings", JSONArray().put("저장하면 연결을 요청합니다. 서로 저장한 후 명함 변경이 자동 반영됩니다. 이름·연락처만으로 연결하지 않아요."))
}
