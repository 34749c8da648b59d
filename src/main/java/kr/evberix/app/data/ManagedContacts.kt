package kr.evberix.app.data

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kr.evberix.app.domain.Person
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the people of mutual live cards as the app's own phone contacts, per account scope. Each one
 * is a local raw contact with a row of MIME type [MIME] holding the person id (data1), the scope
 * (data2) and the values last written (data3). Other contacts are never touched, and a managed
 * contact whose values differ from the last written ones was edited on the phone and is left alone.
 */
class ManagedContacts(private val context: Context, private val scope: String) {
    private val prefs = context.getSharedPreferences("managed_contacts_$scope", Context.MODE_PRIVATE)
    private val resolver get() = context.contentResolver

    fun enabled(): Boolean = prefs.getBoolean("enabled", false)

    fun permitted(): Boolean = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun setEnabled(enabled: Boolean) = check(prefs.edit().putBoolean("enabled", enabled).commit())

    fun status(): String = prefs.getString("status", null) ?: "아직 휴대폰 연락처를 변경하지 않았어요."

    /** One line a change, newest first: when, who, what, and the phone number before and after. */
    fun history(): String {
        val entries = JSONArray(prefs.getString("history", "[]"))
        return (entries.length() - 1 downTo 0).joinToString("\n") { i ->
            val entry = entries.getJSONObject(i)
            val phones = listOf("before", "after").map { entry.optJSONObject(it)?.optString("phone").orEmpty() }
                .filter { it.isNotBlank() }.distinct().joinToString(" → ").ifBlank { "없음" }
            "${entry.getString("at")} · ${entry.getString("name")} · ${entry.getString("action")} · 전화 $phones"
        }
    }

    /** Adds the people not yet on the phone and rewrites the ones whose card changed. */
    fun sync(people: List<Person>): String = synchronized(lock) {
        if (!permitted()) return finish("연락처 권한이 없어 휴대폰 연락처를 바꾸지 않았어요.", JSONArray())
        val written = written()
        val changes = JSONArray()
        var added = 0
        var updated = 0
        var kept = 0
        people.forEach { person ->
            val next = values(person)
            val entry = written[person.id]
            when {
                entry == null -> {
                    val raw = ContentUris.parseId(checkNotNull(resolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
                        putNull(RawContacts.ACCOUNT_TYPE)
                        putNull(RawContacts.ACCOUNT_NAME)
                    })))
                    writeRows(raw, next)
                    resolver.insert(Data.CONTENT_URI, ContentValues().apply {
                        put(Data.RAW_CONTACT_ID, raw)
                        put(Data.MIMETYPE, MIME)
                        put(Data.DATA1, person.id)
                        put(Data.DATA2, scope)
                        put(Data.DATA3, JSONObject(next).toString())
                    })
                    changes.put(change(person.name, "추가", null, next))
                    added++
                }
                read(entry.first) != entry.second -> kept++
                entry.second != next -> {
                    resolver.delete(Data.CONTENT_URI, "${Data.RAW_CONTACT_ID}=? AND ${Data.MIMETYPE} IN (?,?,?,?)", arrayOf(entry.first.toString()) + KINDS)
                    writeRows(entry.first, next)
                    resolver.update(Data.CONTENT_URI, ContentValues().apply { put(Data.DATA3, JSONObject(next).toString()) }, "${Data.RAW_CONTACT_ID}=? AND ${Data.MIMETYPE}=?", arrayOf(entry.first.toString(), MIME))
                    changes.put(change(person.name, "변경", entry.second, next))
                    updated++
                }
            }
        }
        finish("휴대폰 연락처 반영 · 추가 ${added}명 · 변경 ${updated}명 · 직접 수정해 보호 ${kept}명", changes)
    }

    /**
     * Turns the sync off and removes every contact it wrote, except those edited on the phone since,
     * so the phone's contacts are back to how they were before the app managed them.
     */
    fun restoreLatest(): String = synchronized(lock) {
        setEnabled(false)
        if (!permitted()) return finish("연락처 권한이 없어 휴대폰 연락처를 바꾸지 않았어요.", JSONArray())
        val changes = JSONArray()
        var kept = 0
        written().values.forEach { (raw, values) ->
            if (read(raw) != values) kept++ else {
                resolver.delete(Data.CONTENT_URI, "${Data.RAW_CONTACT_ID}=?", arrayOf(raw.toString()))
                resolver.delete(RawContacts.CONTENT_URI, "${RawContacts._ID}=?", arrayOf(raw.toString()))
                changes.put(change(values.getValue("name"), "제거", values, null))
            }
        }
        finish("SAI X가 추가한 연락처 ${changes.length()}개를 제거했어요. 직접 수정한 ${kept}개는 그대로 두었어요.", changes)
    }

    // Person id -> (raw contact id, values last written) for this scope.
    private fun written(): Map<String, Pair<Long, Map<String, String>>> = buildMap {
        resolver.query(Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID, Data.DATA1, Data.DATA3), "${Data.MIMETYPE}=? AND ${Data.DATA2}=?", arrayOf(MIME, scope), null)?.use {
            while (it.moveToNext()) {
                val json = JSONObject(it.getString(2))
                put(it.getString(1), it.getLong(0) to FIELDS.associateWith { key -> json.optString(key) })
            }
        } ?: error("연락처 목록을 읽지 못했어요.")
    }

    // The values a raw contact holds now, in the same form as the written ones.
    private fun read(raw: Long): Map<String, String> {
        val values = FIELDS.associateWith { "" }.toMutableMap()
        resolver.query(Data.CONTENT_URI, arrayOf(Data.MIMETYPE, Data.DATA1, Data.DATA4), "${Data.RAW_CONTACT_ID}=?", arrayOf(raw.toString()), null)?.use {
            while (it.moveToNext()) when (it.getString(0)) {
                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> values["name"] = it.getString(1).orEmpty()
                CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> values["phone"] = it.getString(1).orEmpty()
                CommonDataKinds.Email.CONTENT_ITEM_TYPE -> values["email"] = it.getString(1).orEmpty()
                CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                    values["organization"] = it.getString(1).orEmpty()
                    values["role"] = it.getString(2).orEmpty()
                }
            }
        } ?: error("연락처 상세 정보를 읽지 못했어요.")
        return values
    }

    private fun writeRows(raw: Long, values: Map<String, String>) {
        fun row(mime: String, vararg columns: Pair<String, Any>) = resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, raw)
            put(Data.MIMETYPE, mime)
            columns.forEach { (key, value) -> if (value is Int) put(key, value) else put(key, value.toString()) }
        })
        val v = values.withDefault { "" }
        if (v.getValue("name").isNotBlank()) row(KINDS[0], CommonDataKinds.StructuredName.DISPLAY_NAME to v.getValue("name"))
        if (v.getValue("phone").isNotBlank()) row(KINDS[1], CommonDataKinds.Phone.NUMBER to v.getValue("phone"), CommonDataKinds.Phone.TYPE to CommonDataKinds.Phone.TYPE_MOBILE)
        if (v.getValue("email").isNotBlank()) row(KINDS[2], CommonDataKinds.Email.ADDRESS to v.getValue("email"), CommonDataKinds.Email.TYPE to CommonDataKinds.Email.TYPE_WORK)
        if (v.getValue("organization").isNotBlank() || v.getValue("role").isNotBlank()) {
            row(KINDS[3], CommonDataKinds.Organization.COMPANY to v.getValue("organization"), CommonDataKinds.Organization.TITLE to v.getValue("role"))
        }
    }

    private fun values(person: Person) = mapOf(
        "name" to person.name, "phone" to person.phone, "email" to person.email,
        "organization" to person.organization, "role" to person.role,
    )

    private fun change(name: String, action: String, before: Map<String, String>?, after: Map<String, String>?) = JSONObject()
        .put("at", LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).toString().replace('T', ' '))
        .put("name", name).put("action", action)
        .put("before", before?.let { JSONObject(it) }).put("after", after?.let { JSONObject(it) })

    // Keeps the status and appends the changes to the history, so both survive a restart.
    private fun finish(status: String, changes: JSONArray): String {
        val history = JSONArray(prefs.getString("history", "[]"))
        for (i in 0 until changes.length()) history.put(changes.get(i))
        check(prefs.edit().putString("status", status).putString("history", history.toString()).commit())
        return status
    }

    companion object {
        const val MIME = "vnd.android.cursor.item/vnd.kr.ieum.app.managed-card"
        private val FIELDS = listOf("name", "phone", "email", "organization", "role")
        private val KINDS = arrayOf(
            CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        )

        /** Held by every writer, so the app and the background job never write contacts at once. */
        val lock = Any()

        /** Each server and user pair gets its own scope: the SHA-256 of "url:userId" as 64 hex characters. */
        fun scope(session: RemoteSession): String = MessageDigest.getInstance("SHA-256")
            .digest("${session.url}:${session.userId}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
