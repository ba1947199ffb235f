package work.starlings.android

/**
 * Only intentLabel falls back; looking up an unknown status or client id returns null.
 */
object PresenceLabels {
    val status: Map<String, String> = mapOf(
        "dnd" to "Unavailable",
        "in_meeting" to "In a meeting",
        "busy" to "Busy",
        "available" to "Available",
        "active" to "Active",
        "offline" to "Offline",
    )

    /** Client id → the platform label. */
    val client: Map<String, String> = mapOf(
        "mac" to "Desktop",
        "ios" to "Mobile",
        "web" to "Web",
    )

    /** Intent id → label. An unknown intent is shown as its raw id. */
    val intent: Map<String, String> = mapOf(
        "available" to "Available",
        "focused" to "Focused",
    )

    fun intentLabel(id: String): String = intent[id] ?: id
}
