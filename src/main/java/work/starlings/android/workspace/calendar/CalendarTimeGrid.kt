/*
 * Lays out a scrollable multi-day time grid with four parts: an hour gutter, a row of day heads,
 * an all-day band and one column per day holding event and layer blocks placed by packing. The
 * visible days get one neighbour day on each side. Heads, band and columns each sit in a
 * CalendarColumnStrip that shares one page motion, so a horizontal drag, measured against one
 * column's width, steps the store. A single ScrollState carries the vertical position: it jumps to
 * a start hour when the range changes and is re-anchored to the top hour after a pinch changes the
 * hour height in the store. Inside a column, a long-press on the grid creates an event at a
 * snapped time, and a block's longPressMove commit turns its drag offset into days and minutes
 * before rescheduling through the store.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import work.starlings.android.CalEvent
import work.starlings.android.CalGroup
import work.starlings.android.CalendarDates
import work.starlings.android.CalendarMerge
import work.starlings.android.CalendarPacking
import work.starlings.android.CalendarTile
import work.starlings.android.R
import work.starlings.android.TimedSpan
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

// Helpers for the calendar time grid.
internal suspend fun scrollToAnchor(
    density: Density,
    scroll: ScrollState,
    viewport: MutableFloatState,
    anchorHour: Int,
    store: CalendarStore,
) {
    // Wait for layout (the scroll range + viewport size) before measuring.
    withFrameNanos {}
    // The hour height is read from the store when this runs, not captured earlier, so it reflects
    // any zoom applied before the call.
    val hourPx = with(density) { store.display.hourHeight.dp.toPx() }
    // The full scrollable height is 24 hour rows plus the 24dp of room the grid pads below the
    // last row. For example, 48dp hours at density 2 give hourPx 96 and dayPx 2304 + 48 = 2352.
    val dayPx = hourPx * 24f + with(density) { 24.dp.toPx() }
    // When the whole day fits in the viewport the grid stays at the top; otherwise it scrolls to
    // the anchor hour's top edge, for example anchor 8 × 96px = 768.
    scroll.scrollTo(
        if (dayPx <= viewport.floatValue) 0
        else (anchorHour * hourPx).roundToInt(),
    )
}

// Tap empty space to create, snapped to the display's snap interval.
internal suspend fun PointerInputScope.detectDayTaps(
    hour: Dp,
    store: CalendarStore,
    onCreate: (Long) -> Unit,
    dayStartMs: Long,
) {
    // Here pos.y is measured from the top of the day. The minutes are truncated, then floored to a
    // multiple of snapMinutes: with 60px hours, a tap at y = 95 gives 95 minutes, which a
    // 15-minute snap turns into 90, so onCreate receives dayStartMs + 5_400_000.
    detectTapGestures(onTap = { pos ->
        val minutes = (pos.y / hour.toPx() * 60).toInt()
        val snapped = (minutes / store.display.snapMinutes) * store.display.snapMinutes
        onCreate(dayStartMs + snapped * 60_000L)
    })
}

// Move commit: reschedule the event to the moved range.
internal suspend fun rescheduleMove(store: CalendarStore, event: CalEvent, move: CalendarAllDay.Move) {
    // Only the moved start and end are handed on; the event itself supplies everything else the
    // store needs to reschedule.
    store.reschedule(event, move.start, move.end)
}

// Pinch previews the hour height while zooming and commits it on release;
// onEnd gets the hour that was at the top when the pinch began.
internal suspend fun AwaitPointerEventScope.pinchHours(
    store: CalendarStore,
    topHour: () -> Int,
    onEnd: (anchorHour: Int) -> Unit,
) {
    // Pointers are read in the Initial pass so the pinch sees them before the scrolling content
    // does. requireUnconsumed = false lets a pinch begin even when a child has already taken the
    // down event.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // startDp stays null until two fingers are down together. It then holds the hour height the
    // pinch started from and doubles as the flag that a pinch really happened.
    var startDp: Float? = null
    // calculateZoom reports only the change since the previous event, so the factors are
    // multiplied here. Zooms of 1.1 and then 1.2 give a scale of 1.32 against the starting height.
    var scale = 1f
    var anchor = 0
    // The loop runs until every pointer has lifted. A second finger can therefore join after the
    // first one has been down for some time.
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Events with a single pressed pointer are left unconsumed, so one-finger scrolling still
        // reaches the vertical scroll.
        if (event.changes.count { it.pressed } >= 2) {
            // On the first two-finger event, the current hour height becomes the base and the top
            // hour is captured as the anchor. Later events reuse both, so the anchor describes the
            // view from before any scaling.
            val base = startDp
                ?: store.display.hourHeight.also {
                    startDp = it
                    anchor = topHour()
                }
            scale *= event.calculateZoom()
            // During the gesture the store only receives previews, each computed from the fixed
            // base and the running scale rather than compounded onto the last preview.
            store.previewHourHeight(CalendarDisplay.zoomed(base, scale))
            // Consuming the changes in the Initial pass keeps the scroll container from also
            // moving while two fingers zoom.
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
    // A gesture that never had two fingers down changes nothing and does not call onEnd.
    if (startDp != null) {
        // When the fingers lift, the store's current display is passed to updateDisplay, and only
        // then is the anchor reported so the caller can scroll.
        store.updateDisplay(store.display)
        onEnd(anchor)
    }
}

/**
 * Entry composable for the grid. All of its state comes from the store. A null onCreate is passed
 * down to each DayColumn, where it turns off long-press creation.
 */
@Composable
fun CalendarTimeGrid(
    store: CalendarStore,
    onSelect: (CalGroup) -> Unit,
    onSelectLayer: (CalendarLayerItem) -> Unit,
    onCreate: ((Long) -> Unit)?,
) {
    val colors = Starlings.colors
    val days = store.days
    // store.days must not be empty, because first() and last() throw on an empty list. For
    // example, visible days Mon–Wed give a strip of Sun–Thu, five entries, with the two edge days
    // sitting just outside the viewport.
    val strip = listOf(days.first().minusDays(1L)) + days + listOf(days.last().plusDays(1L))
    val zone = store.zone
    // now is epoch milliseconds; the day columns subtract a day start from it and divide by
    // 3_600_000 to place the now line.
    val now = rememberMinuteClock()
    val display = store.display
    val hourHeight = display.hourHeight.dp
    val secondaryZone = display.secondaryZone
    // The gutter widens when a secondary zone is set, so that a second hour label fits in each
    // row.
    val gutter = CalendarChrome.gutterWidth(secondaryZone != null)
    // today comes from the system default zone, while the columns use store.zone for their own
    // "today" test.
    val today = LocalDate.now()
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val motion = rememberCalendarPageMotion()
    // One day column's width in pixels, for turning a horizontal drag into
    // page steps.
    val colWidth = remember { floatArrayOf(1f) }

    // Scroll to the start hour (or just before now, when today is shown) once
    // per visible range.
    LaunchedEffect(days.first()) {
        // The effect is keyed only on the first visible day, so zooming or the clock moving on
        // does not re-scroll; only a new range start does.
        val hour = LocalTime.now().hour
        val startHour = display.dayStartHour
        // When today is visible, the target is one hour before the current hour but never earlier
        // than the day start hour. With a start hour of 7, 15:30 gives max(7, 14) = 14 and 03:00
        // gives 7. The clamp keeps the target at or below 20.
        val target = (if (today in days) maxOf(startHour, hour - 1) else startHour)
            .coerceIn(0, 20)
        // target × hourHeight is a dp offset, which is converted to whole pixels for scrollTo.
        scroll.scrollTo(with(density) { (target * hourHeight.value).dp.roundToPx() })
    }

    // Page steps come from store.step; colWidth is passed as a lambda so the drag reads the width
    // measured at drag time rather than at composition.
    Column(
        modifier = Modifier.fillMaxSize().pageDrag(motion, { colWidth[0] }) { store.step(it) },
    ) {
        // Day heads — tap to step into the day.
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            // The spacer has the same width as the hour gutter below, so each head lines up over
            // its day column.
            Spacer(Modifier.width(gutter))
            // The width is divided by the visible day count, not the strip size, because the
            // strip's viewport shows exactly days.size columns. For example, 1080px across 3 days
            // gives 360px per column.
            CalendarColumnStrip(
                motion,
                visible = days.size,
                modifier = Modifier.weight(1f).onSizeChanged { colWidth[0] = it.width.toFloat() / days.size },
                content = {
                    Row {
                        // Forecasts are looked up by LocalDate.toString, which is the ISO form.
                        // The two edge days are off-screen neighbours, so their semantics are
                        // cleared and screen readers hear only the visible days.
                        strip.forEachIndexed { idx, date ->
                            DayHead(
                                date = date,
                                forecast = store.weather[date.toString()],
                                dense = days.size == 1,
                                modifier =
                                    if (idx == 0 || idx == strip.lastIndex) {
                                        Modifier.weight(1f).clearAndSetSemantics { }
                                    } else {
                                        Modifier.weight(1f)
                                    },
                                onClick = { store.select(date) },
                            )
                        }
                    }
                },
            )
        }
        // All-day band.
        Row(modifier = Modifier.fillMaxWidth()) {
            // The band uses the same gutter spacer and the same page motion as the heads, so it
            // pans in step with them.
            Spacer(Modifier.width(gutter))
            CalendarColumnStrip(
                motion,
                visible = days.size,
                modifier = Modifier.weight(1f),
                content = {
                    AllDayBand(store, strip, now, 0.dp, onSelect, onSelectLayer)
                },
            )
        }
        // The hairline under the all-day band.
        HorizontalDivider(thickness = 1.dp, color = colors.border)

        // stringResource is composable and cannot be called inside the semantics block, so the
        // zoom labels are resolved here first.
        val zoomInLabel = stringResource(R.string.cal_zoom_in)
        val zoomOutLabel = stringResource(R.string.cal_zoom_out)
        // The visible body height in pixels, read when a pinch settles.
        val bodyHeight = remember { mutableFloatStateOf(0f) }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // This is the height the body is allowed, which is the visible scroll viewport rather
            // than the 24-hour content height.
            val visibleHeight = constraints.maxHeight.toFloat()
            // SideEffect copies the height after every composition, so the pinch's onEnd reads the
            // latest value without the gesture having to restart when the height changes.
            SideEffect { bodyHeight.floatValue = visibleHeight }
            // The order of modifiers matters here. The pinch sits outside verticalScroll and reads
            // pointers in the Initial pass, so it gets first look at two-finger input. The padding
            // comes after verticalScroll, so the 24dp is added inside the scrolled content.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .pinchHours(
                            store = store,
                            topHour = {
                                (scroll.value / with(density) { store.display.hourHeight.dp.toPx() })
                                    .toInt()
                                    .coerceIn(0, 23)
                            },
                            onEnd = { top ->
                                scope.launch {
                                    // This is recomputed after the zoom, so hourPx is the new
                                    // height. The scroll goes to the anchor hour but is capped at
                                    // the lowest offset that still fills the body. For example,
                                    // top 20 with 120px hours and a 1500px body gives bottom =
                                    // 2880 − 1500 = 1380, so the scroll lands at 1380 instead of
                                    // 2400.
                                    val hourPx = with(density) { store.display.hourHeight.dp.toPx() }
                                    val bottom = maxOf(0f, 24 * hourPx - bodyHeight.floatValue)
                                    scroll.scrollTo((top * hourPx).coerceAtMost(bottom).toInt())
                                }
                            },
                        )
                        // Pinch zoom is a gesture; offer the same as accessible
                        // custom actions.
                        .semantics {
                            // The actions zoom in by 1.25 and out by 0.8; since 1.25 × 0.8 = 1,
                            // one of each returns to the same factor. Returning true reports the
                            // action as handled.
                            customActions =
                                listOf(
                                    CustomAccessibilityAction(zoomInLabel) {
                                        store.zoomHours(1.25f)
                                        true
                                    },
                                    CustomAccessibilityAction(zoomOutLabel) {
                                        store.zoomHours(0.8f)
                                        true
                                    },
                                )
                        }
                        .verticalScroll(scroll)
                        // Room below the last hour's row.
                        .padding(bottom = 24.dp),
            ) {
                // Hour labels, with a second hour per row for the secondary
                // zone when one is set.
                Column(modifier = Modifier.width(gutter)) {
                    // Each of the 24 label rows is hourHeight tall, matching the day columns'
                    // hourHeight × 24, so every label sits on its hairline.
                    for (hour in 0..23) {
                        Column(
                            modifier = Modifier.width(gutter).height(hourHeight).padding(end = 4.dp),
                            horizontalAlignment = Alignment.End,
                        ) {
                            // Each hour is printed as a two-digit 24-hour label, for example 7
                            // becomes "07".
                            Text(
                                text = String.format("%02d", hour),
                                color = colors.secondary,
                                maxLines = 1,
                                style = StarlingsType.caption2,
                            )
                            // The secondary hour is converted using the first visible day's date
                            // for every row, so offsets on the other days are taken from that one
                            // date. ZoneId.of throws if the stored zone id is not valid.
                            if (secondaryZone != null) {
                                Text(
                                    text =
                                        String.format(
                                            "%02d",
                                            CalendarDisplay.secondaryHour(
                                                hour,
                                                days.first(),
                                                zone,
                                                ZoneId.of(secondaryZone.zone),
                                            ),
                                        ),
                                    color = colors.secondary.copy(alpha = 0.72f),
                                    maxLines = 1,
                                    style = StarlingsType.caption2,
                                )
                            }
                        }
                    }
                }
                // Day columns; weekends get a faint fill.
                CalendarColumnStrip(
                    motion,
                    visible = days.size,
                    modifier = Modifier.weight(1f),
                    content = {
                        Row {
                            // firstInStrip stops the leftmost column from drawing a leading edge.
                            // As with the heads, the two edge columns have their semantics
                            // cleared.
                            strip.forEachIndexed { idx, date ->
                                DayColumn(
                                    store = store,
                                    strip = strip,
                                    date = date,
                                    firstInStrip = idx == 0,
                                    now = now,
                                    hourHeight = hourHeight,
                                    modifier =
                                        Modifier
                                            .weight(1f)
                                            .then(
                                                if (idx == 0 || idx == strip.lastIndex) {
                                                    Modifier.clearAndSetSemantics { }
                                                } else {
                                                    Modifier
                                                },
                                            ),
                                    onSelect = onSelect,
                                    onSelectLayer = onSelectLayer,
                                    onCreate = onCreate,
                                )
                            }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Two fingers scale the hour height; when the pinch ends, the hour that was
 * at the top when it began is handed to onEnd.
 */
private fun Modifier.pinchHours(
    store: CalendarStore,
    topHour: () -> Int,
    onEnd: (Int) -> Unit,
): Modifier =
    pointerInput(store) {
        // awaitEachGesture waits for all pointers to lift and then starts again, so each pinch
        // gets its own anchor.
        awaitEachGesture {
            // The first down is awaited in the default pass, while every later event is read in
            // the Initial pass.
            awaitFirstDown(requireUnconsumed = false)
            // An anchor of −1 means no zoom has been applied yet during this gesture.
            var anchor = -1
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.changes.count { it.pressed } >= 2) {
                    val zoom = event.calculateZoom()
                    // Two-finger events with no scale change are not consumed and do not set the
                    // anchor, so a two-finger pan still reaches the scroll.
                    if (zoom != 1f) {
                        // The anchor is taken just before the first real zoom, so it is the top
                        // hour from before the scale changed.
                        if (anchor < 0) anchor = topHour()
                        // Each event's ratio goes straight to the store, so the hour height
                        // changes live as the fingers move.
                        store.zoomHours(zoom)
                        event.changes.forEach { it.consume() }
                    }
                }
            } while (event.changes.any { it.pressed })
            // onEnd runs only if some zoom actually happened during the gesture.
            if (anchor >= 0) onEnd(anchor)
        }
    }

/** A day's head: its mark and weather; tapping selects the day. */
@Composable
private fun DayHead(
    date: LocalDate,
    forecast: DailyForecast?,
    dense: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The formatted date is both the fallback spoken text and the first part of the weather
    // phrase.
    val label = CalendarChrome.date(date, "EEEEMMMMd")
    // With a forecast, the date, the condition's label resource and the summary are joined into
    // one phrase; without one, this is null.
    val defaultSpoken = forecast?.let {
        stringResource(
            R.string.cal_weather_spoken,
            label,
            stringResource(it.condition.label),
            it.summary,
        )
    }
    val spoken = defaultSpoken ?: label
    // clearAndSetSemantics swaps the texts inside for a single description with the Button role,
    // so each head is announced once.
    val tapped =
        modifier
            .clickable(onClick = onClick, role = Role.Button)
            // One speech text per day: the date, then the weather.
            .clearAndSetSemantics {
                contentDescription = spoken
                role = Role.Button
            }
    // With several days the sky mark sits under the date; a single day keeps
    // both on one line.
    if (dense || forecast == null) {
        Row(
            modifier = tapped,
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DayMark(date, dense)
            forecast?.let { SkyMark(it) }
        }
    } else {
        Column(modifier = tapped, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            DayMark(date, dense)
            SkyMark(forecast)
        }
    }
}

/** The weekday and the date number — today's number on the fill disc. */
@Composable
private fun DayMark(date: LocalDate, dense: Boolean) {
    val colors = Starlings.colors
    // Today is checked against the system zone. The disc is drawn only when several days are
    // shown; in single-day view today is shown in bold without the disc.
    val today = date == LocalDate.now()
    val fill = today && !dense
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The short weekday name is uppercased with the device locale.
        Text(
            text = CalendarChrome.date(date, "EEE").uppercase(Locale.getDefault()),
            color = if (fill) colors.accent else colors.secondary,
            maxLines = 1,
            style = StarlingsType.caption2,
        )
        // A transparent disc of the same 22dp size keeps every date number the same width and
        // alignment as today's.
        Box(
            Modifier
                .size(22.dp)
                .background(if (fill) colors.accent else Color.Transparent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = date.dayOfMonth.toString(),
                color = if (fill) colors.accentInk else colors.primary,
                style = StarlingsType.subheadline.copy(fontWeight = if (today) FontWeight.Bold else FontWeight.Normal),
            )
        }
    }
}

/**
 * Draws one day's column: weekend fill, packed event and layer blocks, hour hairlines and the now
 * line. It also wires up long-press creation and block moves.
 */
@Composable
private fun DayColumn(
    store: CalendarStore,
    strip: List<LocalDate>,
    date: LocalDate,
    firstInStrip: Boolean,
    now: Long,
    hourHeight: Dp,
    modifier: Modifier,
    onSelect: (CalGroup) -> Unit,
    onSelectLayer: (CalendarLayerItem) -> Unit,
    onCreate: ((Long) -> Unit)?,
) {
    val colors = Starlings.colors
    val zone = store.zone
    val scope = rememberCoroutineScope()
    // This is the day's index within the strip, which the move maths uses as the starting column.
    // A date not found in the strip gives −1, which is raised to 0.
    val dayIndex = strip.indexOf(date).coerceAtLeast(0)
    // dayStart and dayEnd are epoch milliseconds in store.zone, and every block offset is measured
    // from dayStart.
    val dayStart = CalendarDates.startOfDay(date, zone)
    // All timed events in the store are consolidated; daySegment then returns null for groups that
    // do not touch this date, and feedByID maps packed span ids back to their groups.
    val groups = CalendarMerge.consolidate(store.events.filterNot { it.allDay }, zone)
    val feedByID = groups.associateBy { it.id }
    val dayEnd = CalendarDates.startOfDay(date.plusDays(1), zone)
    // Layer spans are clipped to the day, so a layer that crosses midnight fills only its share of
    // this column.
    val timedLayers = store.layersOn(date).filterNot { it.allDay }
    val layerByID = timedLayers.associateBy { it.id }
    // This day's event spans and layer spans, packed together so overlapping
    // blocks share the column's width.
    val dayLayout =
        groups.mapNotNull { group -> CalendarPacking.daySegment(group.event, date, zone) } +
            timedLayers.map { layer ->
                TimedSpan(
                    layer.id,
                    maxOf(layer.start, dayStart),
                    minOf(layer.end, dayEnd),
                )
            }
    // Packing assigns each span a width fraction and a leading offset fraction of the column,
    // looked up by span id.
    val placedByID = CalendarPacking.pack(dayLayout).associateBy { it.id }
    // Weekend shading is fixed to Saturday and Sunday.
    val weekend = date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY
    val activeDayBorder = colors.border
    val nowRule = colors.accent
    val columnModifier =
        modifier
            .height(hourHeight * 24)
            .background(if (weekend) colors.panel.copy(alpha = 0.5f) else Color.Transparent)
    // Long-press on the grid creates at the snapped time under the finger.
    val createModifier =
        if (onCreate == null) {
            Modifier
        } else {
            // The detector restarts when the date, hour height or snap changes, so the dayStart
            // and hourHeight it uses stay current.
            Modifier.pointerInput(date, hourHeight, store.display.snapMinutes) {
                detectTapGestures(
                    onLongPress = { position ->
                        val snap = store.display.snapMinutes.coerceAtLeast(1)
                        val minutes = (position.y / hourHeight.toPx() * 60f).toInt() / snap * snap
                        onCreate(dayStart + minutes * 60_000L)
                    },
                )
            }
        }
    // BoxWithConstraints supplies the measured width in both dp (for placing blocks) and px (for
    // converting drag offsets).
    BoxWithConstraints(columnModifier.then(createModifier)) {
        val widthDp = maxWidth
        val widthPx = constraints.maxWidth.toFloat()
        val hourHeightPx = with(LocalDensity.current) { hourHeight.toPx() }
        // Spans that packing did not place are dropped; each remaining span is paired with its
        // placement.
        dayLayout.mapNotNull { span -> placedByID[span.id]?.let { span to it } }.forEach { (span, packed) ->
            val group = feedByID[span.id]
            // The top is the number of hours since dayStart times the hour height. For example,
            // 09:30 at 48dp per hour sits at 9.5 × 48 = 456dp.
            val topDp = ((span.start - dayStart) / 3_600_000f * hourHeight.value).dp
            // The height is the duration in hours times the hour height, less a 2dp gap, but never
            // under 18dp. A 15-minute event at 48dp per hour computes to 10dp and is drawn at
            // 18dp.
            val heightDp = maxOf(18.dp, ((span.end - span.start) / 3_600_000f * hourHeight.value).dp - 2.dp)
            val usableDp = maxOf(0.dp, widthDp - 2.dp)
            // Each block is at least 24dp wide but no wider than the usable width, which leaves a
            // 1dp margin on each side.
            val blockWidthDp = minOf(usableDp, maxOf(24.dp, packed.widthFraction.toFloat() * usableDp))
            // The left edge is the packed offset, pulled back so a widened block still ends 1dp
            // inside the column. At 30dp wide, with a width fraction of ⅓ raised to 24dp and a
            // leading fraction of ⅔, the left edge moves from about 19.7dp to 5dp.
            val leftDp = minOf(
                1.dp + packed.leadingFraction.toFloat() * usableDp,
                maxOf(1.dp, (widthDp - 1.dp) - blockWidthDp),
            )
            val packedLayer = layerByID[span.id]
            // A span id that matches an event group is drawn as an event even if a layer has the
            // same id; only ids with no group fall through to the layer lookup.
            if (group == null) {
                if (packedLayer != null) {
                    LayerBlock(
                        layer = packedLayer,
                        now = now,
                        zone = zone,
                        compact = false,
                        modifier = Modifier
                            .offset(x = leftDp, y = topDp)
                            .width(blockWidthDp)
                            .height(heightDp),
                        onClick = { onSelectLayer(packedLayer) },
                    )
                }
            } else {
                // Tile rows are sized from the block's height, and only the time field is passed
                // on to EventBlock.
                val displayItem = CalendarTile.rows(
                    height = heightDp.value,
                    titleHeight = 15f,
                    rowHeight = 12f,
                    padding = 4f,
                    hasLocation = false,
                )
                val event = group.event

                // Where a dragged block lands: whole days across, snapped
                // minutes down.
                fun moveOf(offset: Offset): CalendarAllDay.Move =
                    CalendarAllDay.move(
                        event.start,
                        event.end,
                        false,
                        strip,
                        dayIndex,
                        offset.x / maxOf(1f, widthPx),
                        offset.y / hourHeightPx * 60f,
                        zone,
                        store.display.snapMinutes,
                    )

                // moveOf turns a drag offset into day and minute changes. The x offset is divided
                // by the column's pixel width, guarded to at least 1, to give columns crossed, and
                // the y offset is converted to minutes using the pixel hour height. For example,
                // at 96px per hour, a 48px drag down is 30 minutes.
                val movable = canMove(event)
                EventBlock(
                    group = group,
                    colors = store.colors(group),
                    now = now,
                    zone = zone,
                    compact = false,
                    modifier =
                        Modifier
                            .offset(x = leftDp, y = topDp)
                            .width(blockWidthDp)
                            .height(heightDp)
                            .longPressMove(
                                movable,
                                event.id,
                                { offset: Offset -> moveOf(offset).start },
                                { offset: Offset ->
                                    val move = moveOf(offset)
                                    // The commit lambda reschedules only when the start or end has
                                    // actually changed, launching the reschedule in this column's
                                    // scope, and it returns that flag to longPressMove.
                                    val changed = move.start != event.start || move.end != event.end
                                    if (changed) scope.launch { rescheduleMove(store, event, move) }
                                    changed
                                },
                            ),
                    tileRows = displayItem.time,
                    onClick = { onSelect(group) },
                )
            }
        }
        // The hour grid's hairlines, with half-hour lines once hours are
        // at least 40dp tall.
        Canvas(Modifier.fillMaxSize()) {
            // The Canvas is the last child of the box, so its lines are painted above the blocks.
            val hourPx = hourHeight.toPx()
            val showHalves = hourHeight >= 40.dp
            // Lines are drawn at the top of hours 0 through 23 only. Half-hour lines sit halfway
            // down each hour, at half the alpha and half the stroke width.
            repeat(24) { hour ->
                val y = hour * hourPx
                drawLine(
                    color = activeDayBorder,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1f,
                )
                if (showHalves) {
                    drawLine(
                        color = activeDayBorder.copy(alpha = activeDayBorder.alpha * 0.5f),
                        start = Offset(0f, y + hourPx / 2),
                        end = Offset(size.width, y + hourPx / 2),
                        strokeWidth = 0.5f,
                    )
                }
            }
            // The leading day edge.
            if (!firstInStrip) {
                // The leading edge is skipped for the first column, so the leftmost column has no
                // line at x = 0.
                drawLine(activeDayBorder, Offset(0f, 0f), Offset(0f, size.height), 1f)
            }
            // "Now" rides today's column.
            if (date == CalendarDates.day(now, zone)) {
                // The line's y is the time since dayStart in hours times hourPx. For example,
                // 14:15 sits at 14.25 × hourPx.
                val y = (now - dayStart) / 3_600_000f * hourPx
                drawLine(
                    color = nowRule,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.dp.toPx(),
                )
            }
        }
    }
}
