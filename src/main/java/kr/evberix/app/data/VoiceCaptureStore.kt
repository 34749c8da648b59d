/*
 * Stores voice captures and their metadata in a directory under filesDir, named by the SHA-256 hex
 * digest of the scope, so each scope has its own files. pending.json names at most one capture and
 * its duration, and separate per-id JSON files hold edits.
 */
package kr.evberix.app.data

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class VoiceCaptureStore(context: Context, scope: String) {
    private val dir = File(context.filesDir, "voice-capture/${MessageDigest.getInstance("SHA-256").digest(scope.toByteArray()).joinToString("") { "%02x".format(it) }}").apply { mkdirs() }
    val metadata = File(dir, "pending.json")
    /**
     * Gives null when the metadata is missing or malformed, or when its audio file is gone.
     */
    fun pending(): JSONObject? = runCatching { JSONObject(metadata.readText()).takeIf { File(dir, "${it.getString("id")}.m4a").exists() } }.getOrNull()
    /**
     * Allows ids of 1 to 80 letters, digits, underscores or hyphens.
     */
    fun file(id: String): File { require(id.matches(Regex("[A-Za-z0-9_-]{1,80}"))); return File(dir, "$id.m4a") }
    fun write(id: String, duration: Long) { metadata.writeText(JSONObject().put("id", id).put("durationMs", duration).toString()) }
    /**
     * The metadata is deleted only when it refers to this id, so another pending capture is kept.
     */
    fun clear(id: String) { val current = pending()?.optString("id"); file(id).delete(); if (current == id) metadata.delete() }

    /**
     * Gives null if the edits file is missing or cannot be parsed.
     */
    fun edits(id: String): JSONObject? = runCatching { JSONObject(File(dir, "$id.json").readText()) }.getOrNull()
    fun edit(id: String, value: JSONObject) { require(id.matches(Regex("[A-Za-z0-9_-]{1,80}"))); File(dir, "$id.json").writeText(value.toString()) }
    fun clearEdits(id: String) { File(dir, "$id.json").delete() }
}
