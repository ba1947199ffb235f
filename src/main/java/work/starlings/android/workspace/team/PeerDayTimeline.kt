/*
 * Draws a peer's day next to the viewer's own as vertical lanes on an hour grid, with a line above
 * about shared free time. A state that ticks each minute feeds PeerDayCompare, which supplies the
 * day bounds, the hour range, the label step, the blocks for each lane and the shared free
 * windows. The Canvas paints in a fixed order so later layers sit on top: names and lane
 * backgrounds, the hour ruler, shared free bands, busy blocks, then the dimmed past and the now
 * bar. Accessibility services get one prose description in place of the drawn content.
 */
package work.starlings.android.workspace.team

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlin.math.max
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.work.WorkFormat
import work.starlings.contracts.CalendarFreeBusyPerson

@Composable
fun PeerDayTimeline(
  theirs: CalendarFreeBusyPerson,
  mine: CalendarFreeBusyPerson?,
  theirName: String,
) {
  val colors = Starlings.colors
  val res = LocalContext.current.resources

  // Minute clock: ticks once a minute so the comparison and the "now" bar stay current.
  val now by produceState(System.currentTimeMillis()) {
    // The loop has no exit of its own; produceState cancels its coroutine when the composable
    // leaves composition, which stops the ticking.
    while (true) {
      delay(60_000)
      value = System.currentTimeMillis()
    }
  }
  val zone = ZoneId.systemDefault()
  val minute = now / 60_000
  // Keyed on the minute number rather than the raw millis, so both schedules and the comparison
  // rebuild only on a new minute or on new free/busy data. For example, 90,000 ms gives minute 1.
  val compare =
    remember(theirs, mine, minute) {
      PeerDayCompare(
        theirs = PeerDaySchedule.today(theirs, now, zone),
        mine = mine?.let { PeerDaySchedule.today(it, now, zone) },
        now = now,
        zone = zone,
      )
    }

  val summary = compare.summary()
  val summaryText =
    when (summary) {
      // A null summary means no summary line at all: neither the Text nor the prose gets one.
      null -> null
      is PeerDayCompare.Summary.Until ->
        res.getString(R.string.team_both_free_until, timeLabel(compare, summary.end))
      PeerDayCompare.Summary.RestOfDay -> res.getString(R.string.team_both_free_rest)
      is PeerDayCompare.Summary.Next ->
        res.getString(
          R.string.team_both_free_next,
          timeLabel(compare, summary.start),
          timeLabel(compare, summary.end),
        )
      is PeerDayCompare.Summary.From ->
        res.getString(R.string.team_both_free_from, timeLabel(compare, summary.start))
      PeerDayCompare.Summary.None -> res.getString(R.string.team_no_common_free)
    }

  // Only the peer's BUSY blocks are put into words. The viewer's own lane is drawn but never
  // described in the prose.
  val busyWindows =
    compare.theirs
      .filter { it.kind == PeerScheduleBlock.Kind.BUSY }
      .map { "${timeLabel(compare, it.start)}–${timeLabel(compare, it.end)}" }
  val prose =
    buildList {
        add(
          if (busyWindows.isEmpty()) res.getString(R.string.team_day_nothing_booked, theirName)
          else res.getString(R.string.team_day_busy, theirName, busyWindows.joinToString(", ")),
        )
        // The sentence about the peer always comes first; the summary is added after it only when
        // present, joined with a space.
        summaryText?.let(::add)
      }
      .joinToString(" ")

  val youLabel = stringResource(R.string.team_day_you)
  // The viewer's lane is added first when present, so the peer sits at index 0 or 1. That index
  // sets the lane's column through columnX.
  val lanes = buildList {
    compare.mine?.let { add(youLabel to it) }
    add(theirName to compare.theirs)
  }
  // Shared free windows are recomputed only when a new comparison is built, not on every
  // recomposition.
  val shared = remember(compare) { compare.sharedFree() }
  val measurer = rememberTextMeasurer()
  val nameStyle =
    StarlingsType.caption2.copy(color = colors.secondary, fontWeight = FontWeight.SemiBold)
  val labelStyle =
    StarlingsType.caption2.copy(
      color = colors.secondary,
      fontSize = 10.sp,
      fontFeatureSettings = "tnum",
    )

  val axisWidth = 38.dp
  val laneGap = 6.dp
  val laneRadius = 6.dp
  val hourHeight = 20.dp
  // Room above the lanes for the lane names.
  val headerHeight = 20.dp
  // The grid covers whole hours from firstHour to lastHour. For example, 8 to 18 gives 10 hours, a
  // 200dp grid, and a 228dp canvas once the 20dp header and 8dp bottom padding are added.
  val hours = compare.lastHour - compare.firstHour
  val gridHeight = hourHeight * hours

  // clearAndSetSemantics replaces the semantics of the children, so the summary Text and the
  // canvas are read only as this one prose string.
  Column(
    modifier = Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = prose },
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    summaryText?.let { line ->
      Text(
        text = line,
        color = colors.primary,
        style = StarlingsType.footnote.copy(fontWeight = FontWeight.Medium),
      )
    }
    Canvas(modifier = Modifier.fillMaxWidth().height(headerHeight + gridHeight + 8.dp)) {
      val axisW = axisWidth.toPx()
      val gap = laneGap.toPx()
      val cols = lanes.size
      // Width left after the axis and the gaps between lanes, split evenly. For example, 300px
      // wide with a 100px axis, one 15px gap and 2 lanes gives (300-100-15)/2 = 92.5px per lane.
      val laneW = (size.width - axisW - gap * (cols - 1)) / cols
      // If the canvas is too narrow for the lanes, nothing is drawn, not even the ruler.
      if (laneW <= 0f) return@Canvas
      val originY = headerHeight.toPx()
      val hourPx = hourHeight.toPx()
      val gridBottom = originY + hours * hourPx

      // Left edge of a lane, right of the hour axis.
      fun columnX(index: Int): Float = axisW + index * (laneW + gap)

      // 1. Lane names in the band above the lanes, each over its lane's field background.
      lanes.forEachIndexed { index, (name, _) ->
        val left = columnX(index)
        val result =
          measurer.measure(
            text = name,
            style = nameStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            constraints = Constraints(maxWidth = laneW.toInt()),
          )
        // A name narrower than its lane is centered. The measure constraint caps the name at the
        // lane width and ellipsizes it, so the offset is at least 0.
        val x = left + max(0f, (laneW - result.size.width) / 2f)
        drawText(result, topLeft = Offset(x, 2.dp.toPx()))
        drawRoundRect(
          color = colors.field,
          topLeft = Offset(left, originY),
          size = Size(laneW, gridBottom - originY),
          cornerRadius = CornerRadius(laneRadius.toPx()),
        )
      }

      // 2. Hour ruler: faint gridlines between hours and a label every `labelStep` hours.
      for (h in compare.firstHour..compare.lastHour) {
        val y = originY + (h - compare.firstHour) * hourPx
        // Only interior hours get a gridline; the top and bottom edges are left to the lane
        // backgrounds.
        if (h > compare.firstHour && h < compare.lastHour) {
          drawRect(
            color = colors.border.copy(alpha = 0.5f * colors.border.alpha),
            topLeft = Offset(axisW, y),
            size = Size(size.width - axisW, 1f),
          )
        }
        // Labels are counted from firstHour, not from midnight. With firstHour 7 and labelStep 2,
        // labels fall at 7, 9, 11 and so on, including lastHour only when the step divides the
        // span.
        if ((h - compare.firstHour) % compare.labelStep == 0) {
          val result =
            measurer.measure(
              timeLabel(compare, compare.at(h)),
              labelStyle,
              maxLines = 1,
            )
          // The label is right-aligned one gap short of the lanes and vertically centered on its
          // hour line.
          drawText(result, topLeft = Offset(axisW - gap - result.size.width, y - result.size.height / 2f))
        }
      }

      // 3. Shared free time: a translucent accent band across the lanes.
      shared.forEach { window ->
        val top = yAt(originY, compare, hourPx, window.start)
        // yAt turns milliseconds since dayStart into fractional hours, minus firstHour. An instant
        // 9.5 hours after dayStart with firstHour 8 lands 1.5 × hourPx below originY.
        val height = yAt(originY, compare, hourPx, window.end) - top
        drawRoundRect(
          color = colors.accent.copy(alpha = 0.22f),
          topLeft = Offset(axisW, top),
          size = Size(size.width - axisW, height),
          cornerRadius = CornerRadius(4.dp.toPx()),
        )
      }

      // 4. Busy blocks, inset within their lane.
      val inset = 3.dp.toPx()
      lanes.forEachIndexed { index, (_, blocks) ->
        blocks.forEach { block ->
          if (block.kind != PeerScheduleBlock.Kind.BUSY) return@forEach
          val top = yAt(originY, compare, hourPx, block.start)
          val height = yAt(originY, compare, hourPx, block.end) - top
          drawRoundRect(
            color = colors.secondary.copy(alpha = 0.55f),
            topLeft =
              Offset(columnX(index) + inset, top + 1.dp.toPx()),
            size = Size(laneW - 2 * inset, max(inset, height - 2.dp.toPx())),
            cornerRadius = CornerRadius(inset),
          )
        }
      }

      // 5. "Now": dim the past across the lanes, then draw the bar.
      val nowY = yAt(originY, compare, hourPx, compare.now).coerceIn(originY, gridBottom)
      if (nowY > originY) {
        for (index in lanes.indices) {
          drawRect(
            color = colors.panel.copy(alpha = 0.5f),
            topLeft = Offset(columnX(index), originY),
            size = Size(laneW, nowY - originY),
          )
        }
      }
      // The bar is drawn only while now lies in [dayStart, dayEnd). Within the day but outside the
      // hour range, it sits at the clamped top or bottom edge.
      if (compare.now in compare.dayStart until compare.dayEnd) {
        val barHeight = 1.5.dp.toPx()
        drawRect(
          color = colors.accent,
          topLeft = Offset(axisW, nowY - barHeight / 2f),
          size = Size(size.width - axisW, barHeight),
        )
        drawCircle(colors.accent, radius = 3.5.dp.toPx(), center = Offset(axisW, nowY))
      }
    }
  }
}

/** Wall time for an instant within the day; the day's end and later read `24:00`. */
private fun timeLabel(compare: PeerDayCompare, millis: Long): String =
  if (millis >= compare.dayEnd) "24:00" else WorkFormat.time(millis)

// Vertical position of an instant on the hour grid.
private fun yAt(originY: Float, compare: PeerDayCompare, hourPx: Float, millis: Long): Float =
  originY + ((millis - compare.dayStart) / 3_600_000f - compare.firstHour) * hourPx
