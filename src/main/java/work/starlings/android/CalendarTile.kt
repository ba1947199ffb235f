package work.starlings.android

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

// Grid-side time label. When the event's originating zone has a different
// offset from the viewer's, the origin's own time and offset ride along. An
// origin zone that cannot be resolved is ignored.
object CalendarTile {
    private val clock = DateTimeFormatter.ofPattern("HH:mm")

    // Renders an offset as "GMT", "GMT-8" or "GMT+5:30".
    fun offsetName(seconds: Int): String {
        if (seconds == 0) return "GMT"
        val sign = if (seconds < 0) "-" else "+"
        // The sign is taken separately, so -19800 seconds becomes 330 minutes, or 5 hours 30,
        // rendered GMT-5:30.
        val absolute = abs(seconds) / 60
        val minutes = absolute % 60
        val hours = absolute / 60
        return if (minutes == 0) "GMT$sign$hours"
        else "GMT$sign$hours:${"%02d".format(minutes)}"
    }

    fun timeLabel(startMs: Long, endMs: Long, originZone: String?, viewer: ZoneId = ZoneId.systemDefault()): String {
        val start = Instant.ofEpochMilli(startMs)
        var label = "${clock.format(start.atZone(viewer))} – ${clock.format(Instant.ofEpochMilli(endMs).atZone(viewer))}"
        if (originZone != null) {
            // ZoneId.of throws on an unknown or malformed id; that case leaves the label without a
            // suffix.
            runCatching { ZoneId.of(originZone) }.getOrNull()?.let { origin ->
                val originSeconds = start.atZone(origin).offset.totalSeconds
                // Offsets are compared at the start instant, not zone ids, so another zone sharing
                // the viewer's offset then adds no suffix.
                if (originSeconds != start.atZone(viewer).offset.totalSeconds) {
                    label += " (${clock.format(start.atZone(origin))} ${offsetName(originSeconds)})"
                }
            }
        }
        return label
    }

    // Vertical budget. Content rows draw in order — title, time, location;
    // a row appears only when its entire band fits (never a clipped half-row),
    // and location is drawn only when time also fits.
    data class Rows(val time: Boolean, val location: Boolean)
    fun rows(height: Float, titleHeight: Float, rowHeight: Float, padding: Float, hasLocation: Boolean): Rows {
        val afterTitle = height - padding - titleHeight
        val time = afterTitle >= rowHeight
        /**
         * Example: height 60, padding 8, title 20, row 16 leaves 32, so time and location fit;
         * leaving 31 keeps only time.
         */
        return Rows(time = time, location = hasLocation && time && (afterTitle - rowHeight) >= rowHeight)
    }

    // Display name of a meeting platform; null when there is none.
    fun platformLabel(platform: String): String? = when (platform) {
        "zoom" -> "Zoom"
        "google_meet" -> "Google Meet"
        "teams" -> "Teams"
        "envisioning" -> "Starlings"
        "none" -> null
        else -> "Meeting link"
    }

    // The event's own trimmed location when it has one, otherwise the platform label.
    fun place(location: String?, platform: String): String? =
        location?.trim()?.ifEmpty { null } ?: platformLabel(platform)
}
