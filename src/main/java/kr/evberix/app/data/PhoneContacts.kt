/*
 * Builds a list of device contacts from the Android contacts provider using three queries in a
 * fixed order. The first gathers contact IDs that carry a custom card mimetype so they can be
 * excluded. The second lists the remaining named contacts in sort-key order and gives each a key
 * salted with a per-install ID. The third scans phone, email and organization data rows and keeps
 * the best-ranked value for each contact. Detail rows for contacts not created by the second query
 * are dropped, and every field is truncated to a fixed length.
 */
package kr.evberix.app.data

import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import java.security.MessageDigest
import java.util.UUID
import kr.evberix.app.domain.DeviceContact

class PhoneContacts(private val context: Context) {
    fun read(): List<DeviceContact> {
        // Each row holds best-so-far values, and ranks start at -1 so that the first candidate,
        // whose score is at least 0, always wins.
        data class Row(val id: Long, val key: String, val name: String, var phone: String = "", var email: String = "", var organization: String = "", var role: String = "", var phoneRank: Int = -1, var emailRank: Int = -1, var orgRank: Int = -1)

        val preferences = context.getSharedPreferences("contact_import_device", Context.MODE_PRIVATE)
        // The ID is created only once; check throws if the synchronous commit fails, so keys are
        // never hashed with an ID that was not saved.
        val installId = preferences.getString("id", null) ?: UUID.randomUUID().toString().also {
            check(preferences.edit().putString("id", it).commit())
        }
        // A linked map keeps insertion order, which is the sort-key order of the contacts query,
        // so the returned list follows that order.
        val rows = linkedMapOf<Long, Row>()
        val resolver = context.contentResolver
        // Contacts that already carry the app's own card are skipped.
        val managedIds = linkedSetOf<Long>()
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.CONTACT_ID),
            "${ContactsContract.Data.MIMETYPE}=?",
            arrayOf("vnd.android.cursor.item/vnd.kr.ieum.app.managed-card"),
            null
        )?.use { while (it.moveToNext()) managedIds += it.getLong(0) }
        resolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY),
            null, null, "${ContactsContract.Contacts.SORT_KEY_PRIMARY} ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // If a contact has no lookup key, its numeric ID is hashed in its place.
                val lookup = cursor.getString(1) ?: id.toString()
                val name = cursor.getString(2)?.trim().orEmpty()
                if (name.isNotBlank() && id !in managedIds) {
                    // Stable per-install key that does not expose the raw lookup key.
                    val digest = MessageDigest.getInstance("SHA-256").digest("$installId:$lookup".toByteArray()).joinToString("") { "%02x".format(it) }
                    // Each key is the prefix followed by 64 hex characters.
                    rows[id] = Row(id, "phone_$digest", name)
                }
            }
        } ?: error("연락처 목록을 읽지 못했어요.")
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, CommonDataKinds.Organization.TITLE, ContactsContract.Data.IS_PRIMARY, ContactsContract.Data.IS_SUPER_PRIMARY),
            "${ContactsContract.Data.MIMETYPE} IN (?,?,?)",
            arrayOf(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE),
            "${ContactsContract.Data._ID} ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val row = rows[cursor.getLong(0)] ?: continue
                val mime = cursor.getString(1)
                val value = cursor.getString(2)?.trim().orEmpty()
                // Super-primary outranks primary; for phones, mobile numbers break ties.
                val score = cursor.getInt(5) + cursor.getInt(6) * 10
                when (mime) {
                    CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                        // For example, primary plus super-primary gives a score of 11 and a rank
                        // of 110, or 111 for a mobile number. A plain mobile number ranks 1 and
                        // beats other types at 0. Because the comparison is strict, ties keep the
                        // earlier row in _ID order.
                        val rank = score * 10 + if (cursor.getInt(3) == CommonDataKinds.Phone.TYPE_MOBILE) 1 else 0
                        if (value.isNotBlank() && rank > row.phoneRank) { row.phone = value; row.phoneRank = rank }
                    }
                    CommonDataKinds.Email.CONTENT_ITEM_TYPE -> if (value.isNotBlank() && score > row.emailRank) { row.email = value; row.emailRank = score }
                    // Unlike phone and email, an organization row can win even when its company
                    // value is blank. The role comes from TITLE.
                    CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> if (score > row.orgRank) { row.organization = value; row.role = cursor.getString(4)?.trim().orEmpty(); row.orgRank = score }
                }
            }
        } ?: error("연락처 상세 정보를 읽지 못했어요.")
        // Caps the length of each field; for example, a name is cut to 120 characters.
        return rows.values.map { DeviceContact(it.key, it.name.take(120), it.phone.take(80), it.email.take(254), it.organization.take(200), it.role.take(200)) }
    }
}
