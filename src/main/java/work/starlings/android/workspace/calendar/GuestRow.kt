package work.starlings.android.workspace.calendar

/**
 * One guest of an event, as the event detail lists them.
 */
internal data class GuestRow(val email: String, val name: String, val declined: Boolean)
