/*
 * Reads and writes the phone's calendars through the Android Calendar Provider's content resolver.
 * Reads check READ_CALENDAR on each call and return empty lists without it. Writes go through
 * write(), which checks WRITE_CALENDAR, runs on the IO dispatcher and turns any exception into a
 * WriteError carrying a user-facing sentence. Query rows are copied into plain records by rows()
 * and handed to DeviceCalendarRules, which builds the app's calendar and event objects. Outgoing
 * rows come as maps from DeviceCalendarWrites and are converted to ContentValues. A recurring
 * event is edited either by rewriting its series row or by inserting an exception row tied to one
 * occurrence.
 */
package work.starlings.android.workspace.calendar

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract.Attendees
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import android.provider.CalendarContract.Reminders
import androidx.core.content.ContextCompat
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent

/**
 * The phone's own calendars through the Android Calendar Provider: access, calendars, event
 * instances with their guests, and writes (create, update, delete, move). The column maps come
 * from [DeviceCalendarWrites] and the mapping rules from [DeviceCalendarRules].
 */
class DeviceCalendars(private val context: Context) {
    /** Whether Android holds the calendar grant, as far as the app knows. */
    enum class Access { GRANTED, DENIED, UNKNOWN }

    /** A device write that failed; [operation] is the sentence shown. */
    class WriteError(val operation: String) : Exception(operation)

    /**
     * Both grant checks run on every access, so a permission change made in system settings takes
     * effect on the next call.
     */
    val granted: Boolean get() = has(Manifest.permission.READ_CALENDAR)
    val writeGranted: Boolean get() = has(Manifest.permission.WRITE_CALENDAR)

    private fun has(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private val resolver get() = context.contentResolver

    /** The device calendars of the included accounts; empty without the read grant. */
    suspend fun calendars(): List<CalCalendar> = withContext(Dispatchers.IO) {
        if (!granted) return@withContext emptyList()
        val rows = rows(
            Calendars.CONTENT_URI,
            arrayOf(
                Calendars._ID, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.CALENDAR_DISPLAY_NAME,
                Calendars.CALENDAR_COLOR, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.OWNER_ACCOUNT,
            ),
            null, null,
        ) {
            // Columns are read by their position in the projection above. A missing colour stays
            // null rather than 0. writable is true when the access level is contributor or higher.
            DeviceCalendarRules.Row(
                id = it.getLong(0).toString(),
                accountName = it.getString(1).orEmpty(),
                accountType = it.getString(2).orEmpty(),
                title = it.getString(3).orEmpty(),
                color = if (it.isNull(4)) null else it.getInt(4),
                writable = it.getInt(5) >= Calendars.CAL_ACCESS_CONTRIBUTOR,
                owner = it.getString(6).orEmpty(),
            )
        }
        // The local group's title depends on whether the device counts as a tablet. writeGranted
        // is handed to the rules along with the rows.
        DeviceCalendarRules.calendars(rows, DeviceCalendarRules.localGroupTitle(CalendarDisplay.isTablet(context)), writeGranted)
    }

    /** The instances in `[fromMs, toMs)` on [calendars], with their guests. */
    suspend fun events(
        fromMs: Long,
        toMs: Long,
        calendars: List<CalCalendar>,
        ownHosts: List<String>,
        zone: ZoneId,
    ): List<CalEvent> = withContext(Dispatchers.IO) {
        // The early return also avoids building an IN clause with no placeholders when there are
        // no calendars.
        if (!granted || calendars.isEmpty()) return@withContext emptyList()
        val byRawId = calendars.associateBy { it.rawId }
        // The Instances URI takes the range as two path segments in epoch milliseconds. The
        // provider expands recurring events into one row per occurrence within that range.
        val uri = Instances.CONTENT_URI.buildUpon().appendPath(fromMs.toString()).appendPath(toMs.toString()).build()
        val instances = rows(
            uri,
            arrayOf(
                Instances.EVENT_ID, Instances.CALENDAR_ID, Instances.TITLE, Instances.BEGIN, Instances.END,
                Instances.ALL_DAY, Instances.RRULE, Instances.ORIGINAL_ID, Instances.EVENT_LOCATION,
                Instances.DESCRIPTION, Instances.EVENT_TIMEZONE, Instances.SELF_ATTENDEE_STATUS,
            ),
            "${Instances.CALENDAR_ID} IN (${byRawId.keys.joinToString(",") { "?" }})",
            byRawId.keys.toTypedArray(),
        ) {
            // An instance counts as recurring when it has a non-empty RRULE, or when ORIGINAL_ID
            // is set, meaning it is an exception row of a series.
            DeviceCalendarRules.Instance(
                eventId = it.getLong(0).toString(),
                calendarRawId = it.getLong(1).toString(),
                title = it.getString(2).orEmpty(),
                begin = it.getLong(3),
                end = it.getLong(4),
                allDay = it.getInt(5) == 1,
                recurring = !it.getString(6).isNullOrEmpty() || !it.isNull(7),
                location = it.getString(8).orEmpty(),
                notes = it.getString(9).orEmpty(),
                timeZone = it.getString(10),
                selfStatus = it.getInt(11),
            )
        }
        // A recurring event yields several instances with the same event id. distinct keeps the
        // attendee query to one placeholder per event.
        val ids = instances.map { it.eventId }.distinct()
        val guests = if (ids.isEmpty()) emptyMap() else rows(
            Attendees.CONTENT_URI,
            arrayOf(Attendees.EVENT_ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_TYPE),
            "${Attendees.EVENT_ID} IN (${ids.joinToString(",") { "?" }})",
            ids.toTypedArray(),
        ) {
            // Each attendee row becomes an (eventId, attendee) pair. The pairs are then grouped
            // into a list of guests per event id.
            it.getLong(0).toString() to DeviceCalendarRules.Attendee(
                it.getString(1).orEmpty(), it.getString(2).orEmpty(), it.getInt(3), it.getInt(4),
            )
        }.groupBy({ it.first }, { it.second })
        // An instance whose calendar id is not in byRawId passes null as its calendar. Any
        // instance for which DeviceCalendarRules.event returns null is dropped.
        instances.mapNotNull {
            DeviceCalendarRules.event(it, byRawId[it.calendarRawId], guests[it.eventId].orEmpty(), ownHosts, zone)
        }
    }

    /** A new event on the device calendar [calRawId]. */
    suspend fun create(calRawId: String, values: DeviceCalendarWrites.Values, zone: ZoneId) {
        // The target calendar id is added after the event columns, so it overrides any calendar id
        // already in the map.
        write("Couldn’t add the event to this device") {
            insert(Events.CONTENT_URI, DeviceCalendarWrites.eventRow(values, zone) + (DeviceCalendarWrites.CALENDAR_ID to calRawId.toLong()))
        }
    }

    /**
     * Saves [values] over [event]: the one event, the whole series, or (for one occurrence of a
     * series) an exception bound to that occurrence.
     */
    suspend fun update(event: CalEvent, values: DeviceCalendarWrites.Values, wholeSeries: Boolean, zone: ZoneId) {
        write("Couldn’t save the event on this device") {
            val row = eventUri(event)
            // original is the occurrence's start in the form DeviceCalendarWrites uses for an
            // original instance time. Both the series rewrite and the exception insert need it.
            val original = DeviceCalendarWrites.instanceTime(event.start, event.allDay, zone)
            when {
                !event.recurring -> update(row, DeviceCalendarWrites.eventRow(values, zone))
                wholeSeries -> {
                    // event.start is only this occurrence's start, so the series row's own DTSTART
                    // and all-day flag are read. seriesRow receives them together with the
                    // occurrence's original time. If the event row is not found, the resulting
                    // exception surfaces as a WriteError.
                    val (seriesStart, seriesAllDay) = rows(row, arrayOf(Events.DTSTART, Events.ALL_DAY), null, null) {
                        it.getLong(0) to (it.getInt(1) == 1)
                    }.firstOrNull() ?: throw IllegalStateException("no series")
                    update(row, DeviceCalendarWrites.seriesRow(values, seriesStart, seriesAllDay, original, event.allDay, zone))
                }
                else -> insert(exceptionUri(event), DeviceCalendarWrites.exceptionRow(values, original, zone))
            }
        }
    }

    /** Deletes [event], or for one occurrence of a series cancels just that occurrence. */
    suspend fun delete(event: CalEvent, wholeSeries: Boolean, zone: ZoneId) {
        write("Couldn’t delete the event on this device") {
            if (!event.recurring || wholeSeries) {
                // A delete count below 1 is thrown here and reported as a WriteError.
                if (resolver.delete(eventUri(event), null, null) < 1) throw IllegalStateException("not deleted")
            } else {
                val original = DeviceCalendarWrites.instanceTime(event.start, event.allDay, zone)
                // One occurrence is cancelled by inserting a cancelled exception row. The series
                // row itself is left untouched.
                insert(exceptionUri(event), DeviceCalendarWrites.cancelledRow(original))
            }
        }
    }

    /**
     * Moves [event] to the device calendar [targetRawId]: its row, guests and reminders are copied
     * there, then the original is removed.
     */
    suspend fun move(event: CalEvent, targetRawId: String) {
        write("Couldn’t move the event on this device") {
            val columns = DeviceCalendarWrites.MOVED_COLUMNS
            // Each column keeps the type its cursor reports, through value(). An absent event
            // throws.
            val row = rows(eventUri(event), columns.toTypedArray(), null, null) { cursor ->
                columns.indices.associate { columns[it] to value(cursor, it) }
            }.firstOrNull() ?: throw IllegalStateException("no event")
            // The order is: insert the copy, copy guests and reminders to the new id, then delete
            // the original. A throw before the last step leaves the original in place.
            val moved = insert(Events.CONTENT_URI, row + (DeviceCalendarWrites.CALENDAR_ID to targetRawId.toLong()))
            // The new event's id is parsed from the URI returned by the insert.
            val newId = ContentUris.parseId(moved)
            copyRows(Attendees.CONTENT_URI, DeviceCalendarWrites.ATTENDEE_COLUMNS, event.rawEventId, newId)
            copyRows(Reminders.CONTENT_URI, DeviceCalendarWrites.REMINDER_COLUMNS, event.rawEventId, newId)
            resolver.delete(eventUri(event), null, null)
        }
    }

    /**
     * Reads every row in uri belonging to fromId and re-inserts each one with EVENT_ID replaced by
     * toId. For example, three reminders on the old event become three reminders on the new one.
     */
    private fun copyRows(uri: Uri, columns: List<String>, fromId: String, toId: Long) {
        rows(uri, columns.toTypedArray(), "${DeviceCalendarWrites.EVENT_ID} = ?", arrayOf(fromId)) { cursor ->
            columns.indices.associate { columns[it] to value(cursor, it) }
        }.forEach { insert(uri, it + (DeviceCalendarWrites.EVENT_ID to toId)) }
    }

    private fun eventUri(event: CalEvent): Uri = ContentUris.withAppendedId(Events.CONTENT_URI, event.rawEventId.toLong())

    private fun exceptionUri(event: CalEvent): Uri =
        ContentUris.withAppendedId(Events.CONTENT_EXCEPTION_URI, event.rawEventId.toLong())

    /** Runs a write off the main thread; any failure becomes a [WriteError] with [operation]. */
    private suspend fun write(operation: String, block: () -> Unit) = withContext(Dispatchers.IO) {
        // The grant check sits outside the try, so a missing grant also ends as a WriteError.
        if (!writeGranted) throw WriteError(operation)
        try {
            block()
        } catch (e: Exception) {
            // Only the operation sentence is kept; the caught exception is not attached as the
            // cause.
            throw WriteError(operation)
        }
    }

    /**
     * A null URI from the provider counts as a failed insert.
     */
    private fun insert(uri: Uri, row: Map<String, Any?>): Uri =
        resolver.insert(uri, contentValues(row)) ?: throw IllegalStateException("not inserted")

    private fun update(uri: Uri, row: Map<String, Any?>) {
        if (resolver.update(uri, contentValues(row), null, null) < 1) throw IllegalStateException("not updated")
    }

    /**
     * A null cursor from query gives an empty list. use() closes the cursor once all rows have
     * been read.
     */
    private fun <T> rows(uri: Uri, projection: Array<String>, selection: String?, args: Array<String>?, read: (Cursor) -> T): List<T> =
        resolver.query(uri, projection, selection, args, null)?.use { cursor ->
            buildList { while (cursor.moveToNext()) add(read(cursor)) }
        }.orEmpty()

    /**
     * Integers come back as Long and floats as Double. Blob and null fields both become null.
     */
    private fun value(cursor: Cursor, index: Int): Any? = when (cursor.getType(index)) {
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
        Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
        else -> null
    }

    /**
     * Int, Long and Double keep their types in ContentValues. Any other non-null value is stored
     * as its toString().
     */
    private fun contentValues(row: Map<String, Any?>) = ContentValues().apply {
        for ((key, value) in row) {
            when (value) {
                null -> putNull(key)
                is Int -> put(key, value)
                is Long -> put(key, value)
                is Double -> put(key, value)
                else -> put(key, value.toString())
            }
        }
    }
}
