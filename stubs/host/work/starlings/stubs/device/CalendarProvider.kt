/*
 * Stand-in for the device's Calendar Provider (authority com.android.calendar), which the host has
 * none of: a content provider over an in-memory SQLite database with the provider's calendars,
 * events, attendees and reminders tables, the event exceptions path, and instances in a time
 * range (each event row is one instance; a cancelled exception hides nothing of its series). Writes
 * notify CalendarContract.CONTENT_URI. Register it on the host with
 * `Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)`.
 */
package work.starlings.stubs.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract

class CalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, " +
                "calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER DEFAULT 1)",
        )
        db.execSQL(
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, " +
                "duration TEXT, eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, " +
                "exrule TEXT, exdate TEXT, original_id INTEGER, originalInstanceTime INTEGER, eventLocation TEXT, " +
                "description TEXT, availability INTEGER, accessLevel INTEGER, hasAlarm INTEGER, eventStatus INTEGER, " +
                "selfAttendeeStatus INTEGER DEFAULT 0, lastDate INTEGER)",
        )
        db.execSQL(
            "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, " +
                "attendeeRelationship INTEGER, attendeeType INTEGER, attendeeStatus INTEGER)",
        )
        db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)")
        return true
    }

    /**
     * The instances and single-event paths ignore sortOrder, while the platform provider applies
     * it on those paths; instances always come back ordered by begin.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        // The instance columns "begin" and "end" are SQL keywords, so every column is quoted.
        val columns = projection?.joinToString(",") { "\"$it\"" } ?: "*"
        val where = selection?.let { " AND ($it)" }.orEmpty()
        val params = args.orEmpty().toList()
        return when (matcher.match(uri)) {
            INSTANCES -> {
                val (begin, end) = uri.pathSegments.takeLast(2)
                db.rawQuery(
                    "SELECT $columns FROM (SELECT _id AS event_id, calendar_id, title, dtstart AS \"begin\", COALESCE(dtend, lastDate, dtstart) AS \"end\", " +
                        "allDay, rrule, original_id, eventLocation, description, eventTimezone, selfAttendeeStatus, eventStatus FROM Events) " +
                        "WHERE COALESCE(eventStatus, 0) != 2 AND \"begin\" < CAST(? AS INTEGER) AND \"end\" > CAST(? AS INTEGER)$where ORDER BY \"begin\"",
                    (listOf(end, begin) + params).toTypedArray(),
                )
            }
            EVENT -> db.rawQuery("SELECT $columns FROM Events WHERE _id = ?$where", (listOf(uri.lastPathSegment!!) + params).toTypedArray())
            else -> db.query(table(uri), projection, selection, args, null, null, sortOrder)
        }.also { it.setNotificationUri(context!!.contentResolver, uri) }
    }

    /**
     * Values are stored as given, without the checks the platform provider makes on an event's
     * start, end and time zone, which make it throw on missing or conflicting fields.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values ?: ContentValues())
        if (matcher.match(uri) == EXCEPTION) row.put("original_id", uri.lastPathSegment!!.toLong())
        lastDate(row)
        val id = db.insert(table(uri), null, row)
        if (id < 0) return null
        changed()
        return ContentUris.withAppendedId(if (table(uri) == "Events") CalendarContract.Events.CONTENT_URI else uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = ContentValues(values ?: ContentValues())
        val (where, params) = scoped(uri, selection, args)
        if (row.containsKey("duration") || row.containsKey("dtstart")) {
            val start = row.getAsLong("dtstart") ?: db.rawQuery("SELECT dtstart FROM Events WHERE $where", params)
                .use { if (it.moveToFirst()) it.getLong(0) else null }
            if (start != null) row.put("dtstart", start)
            lastDate(row)
        }
        return db.update(table(uri), row, where, params).also { if (it > 0) changed() }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val (where, params) = scoped(uri, selection, args)
        if (table(uri) == "Events") {
            val ids = db.rawQuery("SELECT _id FROM Events WHERE $where", params).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
            ids.forEach { id ->
                db.delete("Attendees", "event_id = ?", arrayOf(id))
                db.delete("Reminders", "event_id = ?", arrayOf(id))
                db.delete("Events", "original_id = ?", arrayOf(id))
            }
        }
        return db.delete(table(uri), where, params).also { if (it > 0) changed() }
    }

    /**
     * Every path gives a null type in this stub, while the platform Calendar Provider returns
     * cursor MIME types for its events, instances, calendars and other paths.
     */
    override fun getType(uri: Uri): String? = null

    /** A series row carries DURATION instead of DTEND: its first instance ends dtstart + duration. */
    private fun lastDate(row: ContentValues) {
        val start = row.getAsLong("dtstart") ?: return
        val duration = row.getAsString("duration") ?: return
        val match = Regex("P(?:(\\d+)D)?(?:T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?").matchEntire(duration) ?: return
        val (d, h, m, s) = match.destructured
        val seconds = (d.toLongOrNull() ?: 0) * 86_400 + (h.toLongOrNull() ?: 0) * 3_600 + (m.toLongOrNull() ?: 0) * 60 + (s.toLongOrNull() ?: 0)
        row.put("lastDate", start + seconds * 1_000)
    }

    private fun scoped(uri: Uri, selection: String?, args: Array<out String>?): Pair<String, Array<String>> =
        if (matcher.match(uri) == EVENT) {
            ("_id = ?" + selection?.let { " AND ($it)" }.orEmpty()) to (listOf(uri.lastPathSegment!!) + args.orEmpty()).toTypedArray()
        } else {
            (selection ?: "1") to args.orEmpty().map { it }.toTypedArray()
        }

    /**
     * Only these path codes map to a table, so other paths the platform provider serves, such as
     * calendars/# or instances/whenbyday, throw IllegalArgumentException here.
     */
    private fun table(uri: Uri): String = when (matcher.match(uri)) {
        CALENDARS -> "Calendars"
        EVENTS, EVENT, EXCEPTION -> "Events"
        ATTENDEES -> "Attendees"
        REMINDERS -> "Reminders"
        else -> throw IllegalArgumentException("Unknown calendar path $uri")
    }

    private fun changed() = context!!.contentResolver.notifyChange(CalendarContract.CONTENT_URI, null)

    private companion object {
        const val CALENDARS = 1
        const val EVENTS = 2
        const val EVENT = 3
        const val EXCEPTION = 4
        const val ATTENDEES = 5
        const val REMINDERS = 6
        const val INSTANCES = 7
        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            val authority = CalendarContract.AUTHORITY
            addURI(authority, "calendars", CALENDARS)
            addURI(authority, "events", EVENTS)
            addURI(authority, "events/#", EVENT)
            addURI(authority, "exception/#", EXCEPTION)
            addURI(authority, "attendees", ATTENDEES)
            addURI(authority, "reminders", REMINDERS)
            addURI(authority, "instances/when/#/#", INSTANCES)
        }
    }
}
