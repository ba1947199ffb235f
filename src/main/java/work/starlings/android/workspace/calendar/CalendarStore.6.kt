package work.starlings.android.workspace.calendar

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent
import work.starlings.android.CalSource
import work.starlings.android.CalendarKeys
import work.starlings.android.api.CalendarRoutes
import work.starlings.contracts.CalendarPreferencesUpdate

class CalendarStore internal constructor(
    private val scope: CoroutineScope,
    private val defaults: SharedPreferences,
    private val device: DeviceCalendars,
    private val held: java.util.HashMap<String, List<CalEvent>>,
) {
    /** Whether a whole account is hidden: its account key is hidden, or every calendar in the group is. */
    fun isAccountHidden(group: String): Boolean {
        val calendars = allCalendars.filter { it.groupTitle == group }
        // Only the first calendar's account key is checked, on the basis that calendars sharing a
        // group title share an account.
        if (calendars.firstOrNull()?.accountKey in hiddenKeys) return true
        // all() is true on an empty list, so a group with no calendars never counts as hidden.
        return calendars.isNotEmpty() && calendars.all { isHidden(it) }
    }

    /** Hides (or shows) a whole account — every calendar under it. */
    fun setAccountHidden(group: String, hidden: Boolean) {
        val calendars = allCalendars.filter { it.groupTitle == group }
        // No calendars or no account key means nothing is saved.
        val first = calendars.firstOrNull() ?: return
        val accountKey = first.accountKey ?: return
        saveKeys(
            hidden = CalendarKeys.withAccountHidden(
                hiddenKeys, accountKey, calendars.map { it.visibilityKey }, hidden,
            ),
        )
    }

    fun setHidden(calendar: CalCalendar, hidden: Boolean) {
        val groupKeys = allCalendars.filter { it.groupTitle == calendar.groupTitle }.map { it.visibilityKey }
        val updated = CalendarKeys.withCalendarHidden(
            hiddenKeys, calendar.visibilityKey, calendar.accountKey, groupKeys, hidden,
        )
        saveKeys(hidden = updated)
    }

    fun setDisabled(calendar: CalCalendar, disabled: Boolean) {
        val groupKeys = allCalendars.filter { it.groupTitle == calendar.groupTitle }.map { it.visibilityKey }
        // Disabling reuses the hide rules, applied to the disabled keys.
        val updated = CalendarKeys.withCalendarHidden(
            disabledKeys, calendar.visibilityKey, calendar.accountKey, groupKeys, disabled,
        )
        saveKeys(disabled = updated)
    }

    /** Disables (or enables) a whole account — every calendar under it. */
    fun setAccountDisabled(group: String, disabled: Boolean) {
        val calendars = allCalendars.filter { it.groupTitle == group }
        val accountKey = calendars.firstOrNull()?.accountKey ?: return
        saveKeys(
            disabled = CalendarKeys.withAccountHidden(
                disabledKeys, accountKey, calendars.map { it.visibilityKey }, disabled,
            ),
        )
    }

    /**
     * A null argument leaves that list unchanged locally and is sent as null to the server.
     */
    private fun saveKeys(hidden: List<String>? = null, disabled: List<String>? = null) {
        setPreferences(
            preferences?.copy(
                hiddenKeys = hidden ?: hiddenKeys,
                disabledKeys = disabled ?: disabledKeys,
            ),
        )
        setCalendars(allCalendars.filter { isIncluded(it) })
        held.clear()
        val newHidden = hidden
        val newDisabled = disabled
        // Local state and the event cache change before the server call, so the screen updates
        // even if the save fails or lags.
        scope.launch {
            perform {
                account.client.call(
                    CalendarRoutes.savePreferences(
                        CalendarPreferencesUpdate(hiddenKeys = newHidden, disabledKeys = newDisabled),
                    ),
                )
            }
        }
    }

    /** Whether a calendar is included — not disabled, and local only once opted in. */
    private fun isIncluded(calendar: CalCalendar): Boolean =
        !calendar.isIn(disabledKeys) && (calendar.source != CalSource.DEVICE || includesLocalCalendars)

    /** Reads the device access from what is already known, without prompting. */
    private fun readDeviceAccess(): DeviceCalendars.Access = when {
        device.granted -> DeviceCalendars.Access.GRANTED
        // Asked but not granted is treated as denied.
        defaults.getBoolean("meet.calendar.deviceAccessAsked", false) -> DeviceCalendars.Access.DENIED
        else -> DeviceCalendars.Access.UNKNOWN
    }

    /** Records that the device access prompt has been answered, then reloads. */
    fun noteDeviceAccessAnswered() {
        // One answered prompt covers both read and write, so both flags are set.
        defaults.edit()
            .putBoolean("meet.calendar.deviceAccessAsked", true)
            .putBoolean("meet.calendar.deviceWriteAsked", true)
            .apply()
        // The asked flag must be stored before readDeviceAccess, so an unanswered grant now reads
        // as DENIED rather than UNKNOWN.
        deviceWriteAsked = true
        deviceAccess = readDeviceAccess()
        held.clear()
        reload(force = true)
    }

    /**
     * Whether to show the explanation before the device access prompt: while access is unanswered,
     * or when read is granted but write was neither asked for nor granted.
     */
    val needsDeviceAccessPrompt: Boolean
        get() = includesLocalCalendars &&
            (deviceAccess == DeviceCalendars.Access.UNKNOWN ||
                deviceAccess == DeviceCalendars.Access.GRANTED && !deviceWriteAsked && !device.writeGranted)

    /** Opts local calendars in or out — on the server and remembered on this device. */
    fun includeLocalCalendars(included: Boolean) {
        // An unchanged value returns early, skipping the save, the cache clear and the forced
        // reload.
        if (included == includesLocalCalendars) return
        includesLocalCalendars = included
        defaults.edit().putBoolean("meet.calendar.includesLocalCalendars", included).apply()
        setCalendars(allCalendars.filter { isIncluded(it) })
        setPreferences(preferences?.copy(includesLocalCalendars = included))
        scope.launch {
            // A failed save is ignored; the local opt-in and the device setting stay changed.
            runCatching {
                account.client.call(CalendarRoutes.savePreferences(CalendarPreferencesUpdate(includesLocalCalendars = included)))
            }
        }
        held.clear()
        reload(force = true)
    }

    /** Adopts the opt-in from the loaded preferences and remembers it on this device. */
    private fun adoptIncludesLocal() {
        // Missing preferences or a missing flag keep this device's own choice.
        val server = preferences?.includesLocalCalendars ?: return
        if (server == includesLocalCalendars) return
        includesLocalCalendars = server
        defaults.edit().putBoolean("meet.calendar.includesLocalCalendars", server).apply()
    }

    /**
     * Stores the seen local calendar keys and disables the local calendars the rules pick,
     * saving the merged disabled keys to the server.
     */
    private fun applyLocalDefaults(local: List<CalCalendar>) {
        // Null means no seen keys were ever stored, which adoptLocal receives as null.
        val stored = defaults.getStringSet("meet.calendar.seenLocalKeys", null)?.toSet()
        val (updatedSeen, toDisable) = DeviceCalendarRules.adoptLocal(
            stored, local.map { it.visibilityKey }.toSet(),
        )
        // Seen keys are written only when they differ, and never when the rules return null.
        if (updatedSeen != null && updatedSeen != stored) {
            defaults.edit().putStringSet("meet.calendar.seenLocalKeys", updatedSeen).apply()
        }
        if (toDisable.isEmpty()) return
        // Merged without duplicates and sorted, e.g. disabled [b, a] plus [a, c] gives [a, b, c].
        val disabled = (disabledKeys + toDisable).distinct().sorted()
        setPreferences(preferences?.copy(disabledKeys = disabled))
        scope.launch {
            runCatching {
                account.client.call(CalendarRoutes.savePreferences(CalendarPreferencesUpdate(disabledKeys = disabled)))
            }
        }
    }

    companion object
}
