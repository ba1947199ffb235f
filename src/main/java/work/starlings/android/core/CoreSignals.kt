package work.starlings.android.core

import kotlinx.serialization.json.JsonObject

/** Outreach-status display labels and status ordering. */
object CoreSignals {
    /**
     * nextStatus steps through this order, so reordering entries changes which status follows
     * which.
     */
    val statusOrder = listOf("to_notify", "notified", "replied", "interested", "not_interested")

    /**
     * Unknown values, including empty, display unchanged.
     */
    fun statusLabel(value: String): String = when (value) {
        "to_notify" -> "To notify"
        "notified" -> "Notified"
        "replied" -> "Replied"
        "interested" -> "Interested"
        "not_interested" -> "Not interested"
        else -> value
    }

    /** The status one step forward, or null when there is none or it would be `not_interested`. */
    fun nextStatus(after: String): String? {
        val i = statusOrder.indexOf(after)
        // "interested" yields null because its only successor is not_interested; unknown values
        // and the last entry also yield null.
        return if (i < 0 || i + 1 >= statusOrder.size) null else statusOrder[i + 1].takeUnless { it == "not_interested" }
    }

    /** The outreach status a record carries (empty when absent). */
    fun status(record: JsonObject): String = record["signals_outreach_status"].coreString().orEmpty()
}
