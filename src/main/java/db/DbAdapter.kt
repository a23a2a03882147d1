/*
 * Buffers events in memory and writes them to an SQLite table in batches. insertEvent only adds to
 * the buffer, and flush moves the buffer into the table. getEventsSince and clearEvents act on the
 * table, so an event is readable only after a flush. getInstance keeps one adapter per application
 * context, and the database opens on first use.
 */
package db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import event.EventRecord
import org.json.JSONObject

/**
 * The event store, one SQLite database per application. Inserted events wait in memory until
 * [flush] writes them in one transaction; [getEventsSince] reads what was written.
 */
class DbAdapter private constructor(private val context: Context) {

    /**
     * Version 1 with an empty onUpgrade; onCreate and ensureSchema share createTable.
     */
    private val helper = object : SQLiteOpenHelper(context, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) = createTable(db)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * Guarded by its own lock, so inserts from any thread can't race the flush.
     */
    private val pending = ArrayList<EventRecord>()

    @Volatile
    private var database: SQLiteDatabase? = null

    /**
     * Opened on first use and then kept; open just forces that to happen early.
     */
    private fun db(): SQLiteDatabase = database ?: helper.writableDatabase.also { database = it }

    fun open() {
        db()
    }

    fun ensureSchema() {
        // The table is created with IF NOT EXISTS, so repeating this leaves an existing table as
        // it is.
        createTable(db())
    }

    fun insertEvent(event: EventRecord) {
        synchronized(pending) { pending.add(event) }
    }

    fun flush() {
        // The buffer is copied and emptied under the lock, so events inserted during the write
        // wait for the next flush.
        val events = synchronized(pending) { pending.toList().also { pending.clear() } }
        if (events.isEmpty()) return
        val db = db()
        // The whole batch runs in one transaction and commits together. An exception skips
        // setTransactionSuccessful, so endTransaction rolls back every row.
        db.beginTransaction()
        try {
            for (event in events) {
                val values = ContentValues()
                values.put("name", event.name)
                values.put("time", event.timeMillis)
                values.put("params", event.params?.toString())
                db.insert(TABLE, null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun clearEvents() {
        synchronized(pending) { pending.clear() }
        db().delete(TABLE, null, null)
    }

    /** Written events at or after [timeMillis], oldest first. */
    fun getEventsSince(timeMillis: Long): List<EventRecord> {
        val events = ArrayList<EventRecord>()
        // Sorting by time and then id keeps events of the same millisecond in insert order.
        // Example: rows at 1000, 1000 and 2000 all come back for 1000, with the two 1000s in the
        // order written.
        db().query(TABLE, arrayOf("name", "time", "params"), "time >= ?", arrayOf(timeMillis.toString()),
            null, null, "time, id").use { cursor ->
            while (cursor.moveToNext()) {
                val params = cursor.getString(2)?.let { JSONObject(it) }
                events.add(EventRecord(cursor.getString(0), cursor.getLong(1), params))
            }
        }
        return events
    }

    companion object {
        private const val DB_NAME = "sdk_events.db"
        private const val TABLE = "events"

        private var instance: DbAdapter? = null

        private fun createTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, time INTEGER NOT NULL, params TEXT)")
        }

        /** One adapter per application; a new application (as in each Robolectric test) gets its own. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DbAdapter {
            val app = context.applicationContext
            // A new adapter replaces the cached one when the application context is a different
            // object.
            return instance?.takeIf { it.context === app } ?: DbAdapter(app).also { instance = it }
        }
    }
}
