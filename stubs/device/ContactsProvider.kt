// Device stand-in: the phone's contacts provider (ContactsContract, authority "com.android.contacts"),
// which Robolectric lacks. Plain in-memory tables (raw_contacts, data; each raw contact is its own
// contact) answering query, insert, update and delete on Contacts, RawContacts and Data as
// data/PhoneContacts.kt and data/ManagedContacts.kt use them. Registered by the start harness, never
// by the app; `contacts FILE` seeds it.
package kr.evberix.app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.RawContacts
import java.io.File

class ContactsProvider : ContentProvider() {
    private val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)")
        execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, data1, data2, data3, data4, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0)")
        execSQL("CREATE VIEW data_view AS SELECT *, raw_contact_id AS contact_id FROM data")
        val name = "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '${CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}' ORDER BY _id LIMIT 1)"
        execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, '0r' || r._id AS lookup, $name AS display_name, $name AS sort_key FROM raw_contacts r")
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    // Reads go to the views (Data rows carry their contact_id), writes to the tables.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query(when (table(uri)) { "data" -> "data_view"; "raw_contacts" -> "raw_contacts"; else -> "contacts" }, projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values ?: ContentValues()))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = db.update(table(uri), values, selection, selectionArgs)

    // Deleting a raw contact deletes its data rows too.
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val table = table(uri)
        if (table == "raw_contacts") db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts${selection?.let { " WHERE $it" }.orEmpty()})", selectionArgs)
        return db.delete(table, selection, selectionArgs)
    }

    private fun table(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "data" -> "data"
        "raw_contacts" -> "raw_contacts"
        "contacts" -> "contacts"
        else -> error("unsupported contacts uri $uri")
    }

    /** Adds one phone contact a line, "name; phone; email; organization; role"; returns how many. */
    fun seed(file: File): Int = file.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.onEach { line ->
        val (name, phone, email, organization, role) = (line.split(";").map(String::trim) + List(5) { "" }).take(5)
        val raw = ContentUris.parseId(insert(RawContacts.CONTENT_URI, ContentValues().apply { put("account_type", "com.google"); put("account_name", "phone@example.com") }))
        fun row(mime: String, vararg columns: Pair<String, Any>) = insert(android.provider.ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put("raw_contact_id", raw); put("mimetype", mime); columns.forEach { (key, value) -> put(key, value.toString()) }
        })
        row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1" to name)
        if (phone.isNotEmpty()) row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1" to phone, "data2" to CommonDataKinds.Phone.TYPE_MOBILE)
        if (email.isNotEmpty()) row(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1" to email, "data2" to CommonDataKinds.Email.TYPE_WORK)
        if (organization.isNotEmpty() || role.isNotEmpty()) row(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1" to organization, "data4" to role)
    }.size
}
