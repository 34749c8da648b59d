/*
 * Wraps a remote JSON API over HttpURLConnection. The constructor checks the base URL. `request()`
 * performs each JSON call and turns failures into `RemoteHttpException` or an `IOException` with a
 * fixed message. The typed methods build request bodies and read the replies. The sync, live-card,
 * merge and undo calls send an expected revision and a request id, and each returns a
 * `RemoteSnapshot` built from the reply's revision and decoded data. `uploadVoice` streams an
 * audio file over its own connection, and only `url` and `token` carry over between calls.
 */
package kr.evberix.app.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URI

import kr.evberix.app.BuildConfig
import kr.evberix.app.domain.Answer
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.ChatTurn
import kr.evberix.app.domain.Evidence
import kr.evberix.app.domain.Person

import org.json.JSONArray
import org.json.JSONObject

/**
 * `token` defaults to empty, and `request()` then omits the `Authorization` header, while
 * `uploadVoice` sends it regardless.
 */
class RemoteClient(val url: String, private val token: String = "") {
    init {
        val u = URI(url)
        // Plain HTTP is only accepted for local development servers in debug builds.
        val localDebug = BuildConfig.DEBUG && u.scheme == "http" &&
            u.host in setOf("10.0.2.2", "", "localhost")
        require((u.scheme == "https" || localDebug) && !u.host.isNullOrBlank() && u.userInfo == null && u.rawQuery == null && u.rawFragment == null) {
            "HTTPS 서버 주소를 입력해 주세요. 디버그 앱은 로컬 개발 서버에 연결할 수 있어요."
        }
    }
    fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        longRunning: Boolean = false,
        readTimeoutMs: Int? = null,
    ): JSONObject {
        val c = URI(url.trimEnd('/') + path).toURL().openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = method; connectTimeout = 10_000
                // An explicit `readTimeoutMs` wins, otherwise 620 s for long-running calls or 30
                // s. `chat` passes both, so its explicit value decides.
                readTimeout = readTimeoutMs ?: if (longRunning) 620_000 else 30_000
                // A 3xx reply is not followed, so it falls through to the status check below as an
                // error.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            val status = c.responseCode
            // `errorStream` may be null, in which case the text becomes "".
            val text = (if (status in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (status !in 200..299) {
                // The server's "detail" is shown only when the body is JSON with a string
                // "detail". A non-JSON body fails quietly inside `runCatching` and the generic
                // message is used.
                val detail = runCatching { JSONObject(text).opt("detail") as? String }.getOrNull()
                throw RemoteHttpException(status, detail ?: "요청을 완료하지 못했어요. 입력 내용을 확인해 주세요.")
            }
            // An empty 2xx body yields an empty object instead of a parse error.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (e: java.io.IOException) {
            throw java.io.IOException("인터넷 연결을 확인하고 다시 시도해 주세요.")
        } finally { c.disconnect() }
    }
    fun uploadVoice(id: String, file: File, durationMs: Long): JSONObject {
        // The size is checked before connecting. A missing file has length 0 and fails this check.
        require(file.length() in 32..24_000_000) { "녹음 파일을 확인해 주세요. 최대 24MB까지 처리할 수 있어요." }
        val c = URI("${url.trimEnd('/')}/v1/voice/recordings/$id/transcribe?durationMs=$durationMs").toURL().openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 360_000
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "audio/mp4")
                // Fixed-length streaming sends the body without buffering it whole. The declared
                // length must match the bytes copied below.
                doOutput = true; setFixedLengthStreamingMode(file.length())
                outputStream.use { output -> file.inputStream().use { it.copyTo(output) } }
            }
            val status = c.responseCode
            val text = (if (status in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (status !in 200..299) {
                val detail = runCatching { JSONObject(text).opt("detail") as? String }.getOrNull()
                throw RemoteHttpException(status, detail ?: "전사하지 못했어요. 녹음은 기기에 유지됩니다.")
            }
            // Unlike `request()`, an empty success body throws here.
            return JSONObject(text)
        } catch (e: java.io.IOException) {
            throw java.io.IOException("전사 요청을 완료하지 못했어요. 녹음은 기기에 유지됩니다. 다시 시도해 주세요.", e)
        } finally { c.disconnect() }
    }
    fun authenticate(email: String, password: String, register: Boolean): RemoteSession {
        val r = request(
            "POST",
            if (register) "/v1/auth/register" else "/v1/auth/login",
            JSONObject().put("email", email).put("password", password),
        )
        // The session keeps the base URL without its trailing slash.
        return RemoteSession(url.trimEnd('/'), r.getString("token"), r.getString("userId"), r.getString("email"), 0)
    }
    private fun snapshot(r: JSONObject) =
        RemoteSnapshot(r.getInt("revision"), decode(r.getJSONObject("data")))
    fun load() = snapshot(request("GET", "/v1/sync"))
    /**
     * Saving the whole data set gets a 120 s read timeout instead of the default 30 s.
     */
    fun save(data: AppData, revision: Int, requestId: String) =
        snapshot(request("PUT", "/v1/sync", JSONObject().put("expectedRevision", revision).put("requestId", requestId).put("data", encode(data)), readTimeoutMs = 120_000))
    fun connectLive(data: AppData, revision: Int, requestId: String, token: String, version: Int, personId: String) =
        snapshot(request("POST", "/v1/live-cards/connect", JSONObject().put("expectedRevision", revision).put("requestId", requestId).put("data", encode(data)).put("token", token).put("version", version).put("personId", personId)))
    private fun mergeBody(sourceId: String, targetId: String, revision: Int, sourceFields: Set<String>) =
        JSONObject().put("sourceId", sourceId).put("targetId", targetId)
            .put("expectedRevision", revision)
            .put("sourceFields", JSONArray(sourceFields.sorted()))
    fun previewMerge(sourceId: String, targetId: String, revision: Int, sourceFields: Set<String>) =
        request("POST", "/v1/identity/merge-preview", mergeBody(sourceId, targetId, revision, sourceFields))
    fun merge(sourceId: String, targetId: String, revision: Int, sourceFields: Set<String>, requestId: String) =
        snapshot(request("POST", "/v1/identity/merge", mergeBody(sourceId, targetId, revision, sourceFields).put("requestId", requestId)))
    fun undoMerge(mergeId: String, revision: Int, requestId: String) =
        snapshot(request("POST", "/v1/identity/merges/$mergeId/undo", JSONObject().put("expectedRevision", revision).put("requestId", requestId)))
    /**
     * Any entry missing one of these fields throws `JSONException` for the whole list.
     */
    fun mergeHistory() = request("GET", "/v1/identity/merges").getJSONArray("merges").let { ja ->
        (0 until ja.length()).map { i -> ja.getJSONObject(i).let {
            MergeHistoryItem(it.getString("id"), it.getString("sourceName"), it.getString("targetName"), it.getString("createdAt"), it.getBoolean("undone"), it.getBoolean("canUndo"))
        } }
    }
    fun chat(
        question: String,
        personId: String?,
        nvidia: Boolean,
        history: List<ChatTurn> = emptyList(),
    ): Answer {
        val turns = JSONArray().apply {
            // Only the last 12 turns are sent, each cut to 4000 characters, which keeps the
            // request size bounded.
            history.takeLast(12).forEach {
                put(JSONObject().put("role", it.role).put("content", it.content.take(4000)))
            }
        }
        val r = request(
            "POST", "/v1/chat",
            JSONObject()
                .put("question", question)
                .put("personId", personId ?: JSONObject.NULL)
                .put("history", turns)
                .put("provider", if (nvidia) "openai" else "records"),
            longRunning = nvidia,
            readTimeoutMs = if (nvidia) 185_000 else 30_000,
        )
        val evidence = r.optJSONArray("evidence")?.let { a ->
            (0 until a.length()).map { i -> a.getJSONObject(i).let { Evidence(it.getString("label"), it.getString("personId"), it.getString("detail"), it.optString("sourceUrl"), it.optString("checkedAt")) } }
        } ?: emptyList()
        // Candidates reuse `decode` by wrapping the array under "people".
        val candidates: List<Person> = r.optJSONArray("candidates")?.let { decode(JSONObject().put("people", it)).people } ?: emptyList()
        val sql = r.optString("sql")
        // Metadata is appended only when "sql" is non-blank. The answer becomes text, a blank
        // line, the sql, the rows (cut to 4000 characters), `sourceRevision` (0 when absent) and
        // verification, each on its own line.
        val metadata = if (sql.isBlank()) "" else buildString {
            append("\n\n")
            append(sql)
            append("\n")
            append(r.opt("rows")?.toString().orEmpty().take(4000))
            append("\n")
            append(r.optInt("sourceRevision"))
            append("\n")
            append(r.optString("verification"))
        }
        return Answer(r.getString("text") + metadata, evidence, candidates)
    }
}
