package work.starlings.android.workspace.calendar

/**
 * Top-level private, so visible only within this file.
 */
private data class GuestRow(val email: String, val name: String, val declined: Boolean)
