/*
 * Checks that DeviceCalendars and DeviceContacts give nothing until the matching runtime
 * permission is granted, and that after the grant they read, write, filter and merge device data.
 * Before each test the CalendarProvider and ContactsProvider classes are registered under the
 * platform authorities. Each test then inserts rows through the app's ContentResolver, so the
 * readers see only what the test put there. The calendar test chains create, update, move and
 * delete, and checks each step by rereading the same day's events. The contacts test loads the
 * address book and then filters it for guest suggestions.
 */
package work.starlings.android.calendar

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.ContactsContract.CommonDataKinds.Email
import androidx.test.core.app.ApplicationProvider
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.workspace.calendar.DeviceCalendarWrites
import work.starlings.android.workspace.calendar.DeviceCalendars
import work.starlings.android.workspace.calendar.DeviceContacts
import work.starlings.stubs.device.CalendarProvider
import work.starlings.stubs.device.ContactsProvider

/** Device calendars and device contacts through the app's readers, on the providers' stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val zone = ZoneId.of("Europe/Lisbon")
    /**
     * Built when the test instance is made, before providers() runs, so every call on it has to
     * wait until the test body.
     */
    private val device = DeviceCalendars(app)

    /**
     * Runs before each test; without these registrations, inserts and queries on the calendar and
     * contacts URIs would reach no provider.
     */
    @Before fun providers() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
    }

    /**
     * Inserts one calendar with owner access, local by default, and returns its row id as the last
     * segment of the returned URI; the !! fail the test if the insert gives no URI.
     */
    private fun calendar(name: String, type: String = CalendarContract.ACCOUNT_TYPE_LOCAL) =
        app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, name)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, type)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
        })!!.lastPathSegment!!

    /**
     * Epoch milliseconds for the given hour on one fixed day in Lisbon; the day read below runs
     * from at(0) to at(23).
     */
    private fun at(hour: Int) = ZonedDateTime.of(2026, 3, 10, hour, 0, 0, 0, zone).toInstant().toEpochMilli()

    @Test fun deviceCalendarsAreReadAndWrittenOnlyWithTheGrant() = runBlocking {
        val home = calendar("Home")
        calendar("me@gmail.com", "com.google")
        // Two calendars exist, yet before the grant the reader still returns an empty list.
        assertEquals(emptyList<Any>(), device.calendars())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val calendars = device.calendars()
        // Google's own accounts are read through the account, not the device.
        assertEquals(listOf("ek:$home"), calendars.map { it.id })
        // Made after the grant and only used as the target of the move below.
        val other = calendar("Work")
        // Creates a timed event from 9 to 10 in Home; Values takes its fields by position.
        device.create(home, DeviceCalendarWrites.Values("Dentist", at(9), at(10), false, "Rua 1", "bring card"), zone)
        // Asks device.calendars() again on every call, so an event moved into Work is still in
        // range.
        suspend fun day() = device.events(at(0), at(23), device.calendars(), emptyList(), zone)
        // single() also checks that the create made exactly one event that day.
        val created = day().single()
        assertEquals("Dentist" to at(9), created.title to created.start)
        // Moves the event to 11 to 12 without touching the rest of a series, and passes null for
        // the last two values.
        device.update(created, DeviceCalendarWrites.Values("Dentist", at(11), at(12), false, null, null), wholeSeries = false, zone)
        assertEquals(at(11), day().single().start)
        // Each step rereads the event first, so it acts on the row as it is after the previous
        // step.
        device.move(day().single(), other)
        assertEquals("ek:$other", day().single().calendarId)
        device.delete(day().single(), wholeSeries = false, zone)
        assertTrue(day().isEmpty())
    }

    @Test fun guestSuggestionsComeFromTheAddressBookAfterTheGrant() = runBlocking {
        listOf("Zoë Lima" to "ZOE@x.org", "Ana" to "ana@x.org", "zoe dup" to "zoe@x.org", "No mail" to "none").forEach { (name, email) ->
            app.contentResolver.insert(Email.CONTENT_URI, ContentValues().apply { put(Email.DISPLAY_NAME, name); put(Email.ADDRESS, email) })
        }
        // Before READ_CONTACTS is granted, load returns an empty list even though four rows exist.
        assertEquals(emptyList<Any>(), DeviceContacts.load(app))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val contacts = DeviceContacts.load(app)
        // Only two entries come back: one lower-cased zoe for both spellings and ana, in that
        // order, and the row without an address is gone.
        assertEquals(listOf("ana@x.org", "zoe@x.org"), contacts.map { it.email })
        // "zo" matches zoe's entry but not ana's.
        assertEquals(listOf("zoe@x.org"), DeviceContacts.matching(contacts, "zo", guests = emptyList()).map { it.email })
        // A contact who is already a guest is not suggested again, which leaves nothing.
        assertEquals(emptyList<Any>(), DeviceContacts.matching(contacts, "zo", guests = listOf("zoe@x.org")))
        // The existing guest bob is kept first, "zoë" adds zoe's address, and "nobody" matches no
        // contact, so it adds nothing.
        assertEquals(listOf("bob@x.org", "zoe@x.org"), DeviceContacts.matchNames(contacts, listOf("zoë", "nobody"), listOf("bob@x.org")))
    }
}
