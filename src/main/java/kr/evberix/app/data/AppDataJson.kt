/*
 * Converts the app's whole data set to and from org.json trees for export and restore. encode
 * turns each collection in AppData into a JSON array of flat objects. exportJson wraps that object
 * in an envelope with a format tag and a schema version, then pretty-prints it. decode rebuilds
 * AppData from the inner data object, not the envelope, so a caller must unwrap "data" first.
 * Several keys differ from property names (followUps as "tasks", fromId as "from", sourceUrl as
 * "url"), so encode and decode must keep those key names in step.
 */
package kr.evberix.app.data

import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.FollowUp
import kr.evberix.app.domain.Membership
import kr.evberix.app.domain.MyCard
import kr.evberix.app.domain.Note
import kr.evberix.app.domain.Person
import kr.evberix.app.domain.Relation
import kr.evberix.app.domain.RelationType
import kr.evberix.app.domain.Update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds an object from key/value pairs in the order given. With org.json, putting a null value
 * removes the key, so null properties are left out of the output rather than written as JSON null.
 */
private fun obj(vararg values: Pair<String, Any?>) = JSONObject().apply {
    values.forEach { (key, value) -> put(key, value) }
}

/**
 * Encodes each item with the given lambda and keeps list order, so an empty list yields an empty
 * JSON array.
 */
private fun <T> array(items: List<T>, encode: (T) -> JSONObject) = JSONArray().apply {
    items.forEach { put(encode(it)) }
}

/**
 * Reads every element as an object. getJSONObject throws if an element is not an object, which
 * fails the whole decode.
 */
private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map(::getJSONObject)

// A missing array decodes as an empty list.
private fun JSONObject.rows(key: String): List<JSONObject> =
    optJSONArray(key)?.objects().orEmpty()

/**
 * toString(2) indents each nested level by two spaces. schemaVersion is fixed at 1 and decode
 * never reads it back.
 */
fun exportJson(data: AppData): String =
    obj("format" to "ieum", "schemaVersion" to 1, "data" to encode(data)).toString(2)

/**
 * Produces only the inner data object. Links between rows are kept as id strings such as personId,
 * not as nested objects.
 */
fun encode(d: AppData): JSONObject = obj(
    "initialized" to d.initialized,
    "demo" to d.demo,
    "people" to array(d.people) {
        obj(
            "id" to it.id,
            "name" to it.name,
            "organization" to it.organization,
            "role" to it.role,
            "phone" to it.phone,
            "email" to it.email,
            "context" to it.context,
            "topics" to JSONArray(it.topics),
            "socialUrl" to it.socialUrl,
            "businessCardPhotoIds" to JSONArray(it.businessCardPhotoIds),
            "contactSourceKeys" to JSONArray(it.contactSourceKeys)
        )
    },
    "notes" to array(d.notes) {
        obj(
            "id" to it.id,
            "personId" to it.personId,
            "text" to it.text,
            "date" to it.date,
            "source" to it.source,
            "voiceRecordingId" to it.voiceRecordingId
        )
    },
    "tasks" to array(d.followUps) {
        obj(
            "id" to it.id,
            "personId" to it.personId,
            "title" to it.title,
            "due" to it.due,
            "completed" to it.completed,
            "noteId" to it.noteId
        )
    },
    "relations" to array(d.relations) {
        // The enum is stored by its constant name and decode maps it back with valueOf, so
        // renaming a RelationType constant stops older exports from loading.
        obj(
            "id" to it.id,
            "from" to it.fromId,
            "to" to it.toId,
            "type" to it.type.name,
            "evidence" to it.evidence,
            "date" to it.date
        )
    },
    "updates" to array(d.updates) {
        // publishedAt and proposedOrganization are written under the shorter keys "date" and
        // "organization".
        obj(
            "id" to it.id,
            "personId" to it.personId,
            "summary" to it.summary,
            "url" to it.sourceUrl,
            "date" to it.publishedAt,
            "organization" to it.proposedOrganization,
            "reviewed" to it.reviewed,
            "dismissed" to it.dismissed
        )
    },
    "memberships" to array(d.memberships) {
        obj(
            "personId" to it.personId,
            "organization" to it.organization,
            "sourceId" to it.sourceId,
            "recordedAt" to it.recordedAt
        )
    },
    "card" to obj(
        "name" to d.card.name,
        "organization" to d.card.organization,
        "role" to d.card.role,
        "phone" to d.card.phone,
        "email" to d.card.email
    )
)

fun decode(d: JSONObject): AppData {
    // A missing card falls back to an empty object, so every MyCard field becomes an empty string
    // through optString.
    val card = d.optJSONObject("card") ?: JSONObject()
    return AppData(
        initialized = d.optBoolean("initialized"),
        demo = d.optBoolean("demo"),
        people = d.rows("people").map {
            // getString throws JSONException if id or name is absent. The other text fields
            // default to "" and a missing string array becomes an empty list.
            Person(
                id = it.getString("id"),
                name = it.getString("name"),
                organization = it.optString("organization"),
                role = it.optString("role"),
                phone = it.optString("phone"),
                email = it.optString("email"),
                context = it.optString("context"),
                topics = it.optJSONArray("topics")?.let { a -> (0 until a.length()).map { i -> a.getString(i) } }
                    ?: emptyList(),
                socialUrl = it.optString("socialUrl"),
                businessCardPhotoIds = it.optJSONArray("businessCardPhotoIds")
                    ?.let { a -> (0 until a.length()).map { i -> a.getString(i) } } ?: emptyList(),
                contactSourceKeys = it.optJSONArray("contactSourceKeys")
                    ?.let { a -> (0 until a.length()).map { i -> a.getString(i) } } ?: emptyList()
            )
        },
        notes = d.rows("notes").map {
            // These arguments are positional, so their order must match Note's constructor, the
            // same order in which encode writes them.
            Note(
                it.getString("id"),
                it.getString("personId"),
                it.getString("text"),
                it.getString("date"),
                it.getString("source"),
                it.optString("voiceRecordingId")
            )
        },
        followUps = d.rows("tasks").map {
            // Rows are read from the "tasks" key. A missing completed flag becomes false and a
            // missing noteId becomes "".
            FollowUp(
                it.getString("id"),
                it.getString("personId"),
                it.getString("title"),
                it.getString("due"),
                it.optBoolean("completed"),
                it.optString("noteId")
            )
        },
        relations = d.rows("relations").map {
            // valueOf throws IllegalArgumentException for a type name that is not a RelationType
            // constant, which aborts the whole decode.
            Relation(
                it.getString("id"),
                it.getString("from"),
                it.getString("to"),
                RelationType.valueOf(it.getString("type")),
                it.getString("evidence"),
                it.getString("date")
            )
        },
        updates = d.rows("updates").map {
            Update(
                it.getString("id"),
                it.getString("personId"),
                it.getString("summary"),
                it.optString("url"),
                it.getString("date"),
                it.optString("organization"),
                it.optBoolean("reviewed"),
                it.optBoolean("dismissed")
            )
        },
        memberships = d.rows("memberships").map {
            // All four keys are required, and any absent one throws JSONException.
            Membership(
                personId = it.getString("personId"),
                organization = it.getString("organization"),
                sourceId = it.getString("sourceId"),
                recordedAt = it.getString("recordedAt")
            )
        },
        card = MyCard(
            card.optString("name"),
            card.optString("organization"),
            card.optString("role"),
            card.optString("phone"),
            card.optString("email")
        )
    )
}
