package work.starlings.android.workspace.calendar

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.ui.graphics.vector.ImageVector
import java.time.ZoneId
import work.starlings.android.R
import work.starlings.contracts.KindNames

/** Display helpers for calendar layers. */
object CalendarLayerChrome {

    /**
     * These whens have no else branch, so adding a layer kind fails to compile until every mapping
     * here covers it.
     */
    fun title(context: Context, kind: CalendarLayerKind): String = context.getString(
        when (kind) {
            CalendarLayerKind.EVENTS -> R.string.cal_layer_events
            CalendarLayerKind.MILESTONES -> R.string.cal_layer_milestones
            CalendarLayerKind.TASKS -> R.string.cal_layer_tasks
            CalendarLayerKind.AVAILABILITY -> R.string.cal_layer_availability
        }
    )

    /**
     * Only the milestones caption takes an argument, the project kind's singular name.
     */
    fun caption(context: Context, names: KindNames, kind: CalendarLayerKind): String = when (kind) {
        CalendarLayerKind.EVENTS -> context.getString(R.string.cal_layer_events_caption)
        CalendarLayerKind.MILESTONES -> context.getString(R.string.cal_layer_milestones_caption, names.project.singular)
        CalendarLayerKind.TASKS -> context.getString(R.string.cal_layer_tasks_caption)
        CalendarLayerKind.AVAILABILITY -> context.getString(R.string.cal_layer_availability_caption)
    }

    fun icon(kind: CalendarLayerKind): ImageVector = when (kind) {
        CalendarLayerKind.EVENTS -> Icons.Outlined.Campaign
        CalendarLayerKind.MILESTONES -> Icons.Outlined.Flag
        CalendarLayerKind.TASKS -> Icons.Outlined.CheckCircle
        CalendarLayerKind.AVAILABILITY -> Icons.Outlined.Schedule
    }

    /** Availability always reads as free time, never as someone's booking. */
    fun displayTitle(context: Context, item: CalendarLayerItem): String = when {
        // Availability is checked first, so any title stored on an availability slot is never
        // shown.
        item.kind == CalendarLayerKind.AVAILABILITY -> context.getString(R.string.cal_layer_available)
        else -> item.shownTitle ?: title(context, item.kind)
    }

    /** The long date followed by the time, e.g. "Sunday, July 26, 2026 11:00 AM". The day half
     * goes through [CalendarChrome.date], the time half through [CalendarChrome.time]. */
    private fun dateTime(millis: Long, zone: ZoneId): String =
        CalendarChrome.date(CalendarDatesUi.day(millis, zone), "EEEEMMMMdyyyy") +
            " " + CalendarChrome.time(millis, zone)

    /** When the item lands. Availability and ordinary items read as "date time – time"; all-day
     * items show only the date, and tasks show their due moment. */
    fun whenText(context: Context, item: CalendarLayerItem, zone: ZoneId): String = when {
        // This branch comes before the all-day check, so an all-day availability item still reads
        // as a time range.
        item.kind == CalendarLayerKind.AVAILABILITY ->
            "${dateTime(item.start, zone)} – ${CalendarChrome.time(item.end, zone)}"
        // All-day items use only the start day; their end is not shown.
        item.allDay -> CalendarChrome.date(CalendarDatesUi.day(item.start, zone), "EEEEMMMMdyyyy")
        // A task has a single due moment rather than a range.
        item.kind == CalendarLayerKind.TASKS -> context.getString(R.string.cal_due, dateTime(item.start, zone))
        else -> "${dateTime(item.start, zone)} – ${CalendarChrome.time(item.end, zone)}"
    }

    /** One screen-reader description joining title, layer, date and the optional details. */
    fun describe(context: Context, item: CalendarLayerItem, zone: ZoneId): String {
        val pieces = buildList {
            add(displayTitle(context, item))
            add(
                if (item.kind == CalendarLayerKind.AVAILABILITY) {
                    context.getString(R.string.cal_a11y_open_for_booking)
                } else {
                    title(context, item.kind)
                }
            )
            // Spoken dates use the shorter "MMMdyyyy" pattern rather than the long weekday form
            // used for the on-screen text.
            val day = CalendarChrome.date(CalendarDatesUi.day(item.start, zone), "MMMdyyyy")
            // Timed items other than availability are read by their start alone, through the due
            // wording, events included.
            when {
                item.kind == CalendarLayerKind.AVAILABILITY -> add(
                    context.getString(
                        R.string.cal_a11y_range,
                        "$day ${CalendarChrome.time(item.start, zone)}",
                        CalendarChrome.time(item.end, zone),
                    ),
                )
                // All-day items are described by the date alone.
                item.allDay -> add(day)
                else -> add(
                    context.getString(R.string.cal_a11y_due, "$day ${CalendarChrome.time(item.start, zone)}"),
                )
            }
            // Empty detail or assignee is skipped, so the joined text never holds an empty piece
            // between commas.
            if (item.detail.isNotEmpty()) add(item.detail)
            // The signed-in user's own items are read as "You".
            if (item.assignee.isNotEmpty()) add(
                if (item.isMine) context.getString(R.string.cal_you_title) else item.assignee,
            )
        }
        // Pieces run in a fixed order: title, layer, date, detail, assignee.
        return pieces.joinToString(", ")
    }

    /** A link label names what it opens, falling back to the subject's kind when it has no name. */
    fun linkTitle(context: Context, names: KindNames, link: CalendarLayerWorkLink): String = when (link) {
        is CalendarLayerWorkLink.Mine ->
            context.getString(R.string.cal_open_in_mine)
        is CalendarLayerWorkLink.Subject -> {
            // Only a null name falls back to the kind. An empty string is used as the name, and
            // any unknown kind reads as a partner.
            val name = link.name ?: when (link.kind) {
                "project" -> names.project.singular
                "lead" -> names.lead.singular
                "event" -> context.getString(R.string.cal_event)
                else -> context.getString(R.string.cal_partner)
            }
            context.getString(R.string.cal_open_subject, name)
        }
    }
}
