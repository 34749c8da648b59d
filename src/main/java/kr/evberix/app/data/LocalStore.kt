/*
 * Stores the whole app state as one JSON text row in SQLite. save encodes AppData and replaces the
 * row. load decodes the row, or gives a default AppData when the table is empty.
 */
package kr.evberix.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kr.evberix.app.domain.AppData
import org.json.JSONObject

class LocalStore(context: Context, databaseName: String = "ieum.db") : SQLiteOpenHelper(context, databaseName, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // CHECK(id=1) keeps the table to at most one row.
        db.execSQL("CREATE TABLE app_state (id INTEGER PRIMARY KEY CHECK(id=1), payload TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun load(): AppData = readableDatabase.rawQuery("SELECT payload FROM app_state WHERE id=1", null).use {
        if (it.moveToFirst()) decode(JSONObject(it.getString(0))) else AppData()
    }

    fun save(data: AppData) {
        val values = ContentValues().apply { put("id", 1); put("payload", encode(data).toString()) }
        // insertWithOnConflict returns -1 on error, so check throws instead of dropping the write
        // silently.
        check(writableDatabase.insertWithOnConflict("app_state", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }
}
