
/*
 * Shows a home-screen widget listing work that is due today or already overdue. TodayWorkWidget
 * declares two responsive sizes and hands all rendering to TodayWorkContent. TodayWorkContent
 * reads the widget clock, loads rows for the app's account from WidgetStore, and chooses a compact
 * or wide layout from the current width. Each row is drawn by WorkRow with its own click target
 * and spoken description, while taps elsewhere on the panel open the user's work list.
 */
package work.starlings.android.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import work.starlings.android.R
import work.starlings.android.StarlingsApp

class TodayWorkWidget : GlanceAppWidget() {
    companion object {
        /**
         * Glance renders the content once for each size in this set, but only MEDIUM's width is
         * used as the compact threshold in TodayWorkContent.
         */
        val SMALL = DpSize(110.dp, 110.dp)
        val MEDIUM = DpSize(250.dp, 110.dp)
    }

    // One widget serves both sizes; the layout adapts.
    override val sizeMode = SizeMode.Responsive(setOf(SMALL, MEDIUM))

    /**
     * Only installs the composable; data loading and layout choices happen inside TodayWorkContent
     * on each composition.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { TodayWorkContent() }
    }
}

/**
 * What needs doing today or is already late. The whole panel opens the
 * user's own work; each row opens its own path.
 */
@Composable
private fun TodayWorkContent() {
    val context = LocalContext.current
    val now = rememberWidgetNow()
    // Keyed on now, so the store is queried again only when the widget clock value changes. The
    // cast requires the application object to be StarlingsApp.
    val tasks = remember(now) { WidgetStore.work((context.applicationContext as StarlingsApp).account, now) }
    // For example, a 110dp-wide tile gives 110 < 250 and is compact, while a 250dp tile is not.
    val compact = LocalSize.current.width < TodayWorkWidget.MEDIUM.width
    // A small tile has no room for five rows; beyond that the count still
    // tells the truth, and one tap reaches the rest.
    val capacity = if (compact) 3 else 5
    // Computed for every size, but the header shows it only in the wide layout and only when it is
    // non-empty.
    val summary = WidgetText.workSummary(context, tasks)

    Column(
        modifier = GlanceModifier.widgetPanel().clickable(WidgetDoors.path(context, "/work/mine"))
    ) {
        WidgetHeader(
            glyph = R.drawable.widget_ic_check,
            label = context.getString(R.string.widget_work),
            trailing = {
                if (!compact && summary.isNotEmpty()) {
                    Text(
                        summary,
                        style = ink(WidgetInk.primary, WidgetType.caption2, FontWeight.Bold),
                        maxLines = 1
                    )
                }
            }
        )

        // Sets a fixed gap between the header and the rows or the empty message.
        Spacer(GlanceModifier.height(6.dp))

        if (tasks.isEmpty()) {
            // Takes the leftover height in the column, which pushes the empty-state message down
            // below it.
            Spacer(GlanceModifier.defaultWeight())
            Text(
                context.getString(R.string.widget_nothing_due),
                style = ink(WidgetInk.secondary, WidgetType.subheadline),
                maxLines = 2
            )
        } else {
            // With 7 tasks, the wide layout shows 5 rows and a "more" line counting 2; the compact
            // layout shows 3 rows and counts 4.
            for (task in tasks.take(capacity)) WorkRow(context, task, compact)
            if (tasks.size > capacity) {
                Text(
                    context.getString(R.string.widget_more_in_work, tasks.size - capacity),
                    style = ink(WidgetInk.secondary, WidgetType.caption2),
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun WorkRow(context: Context, row: WidgetWorkRow, compact: Boolean) {
    // The whole row opens the item's path and is read aloud as one phrase.
    val spoken = listOfNotNull(
        row.title,
        row.subjectTitle?.takeIf { it.isNotEmpty() },
        context.getString(if (row.overdue) R.string.widget_overdue else R.string.widget_due_today)
    ).joinToString(", ")

    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clickable(WidgetDoors.path(context, row.path))
            .semantics { contentDescription = spoken },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Overdue rows tint the icon with the primary ink, so they stand out from rows due today.
        Glyph(
            R.drawable.widget_ic_check,
            if (row.overdue) WidgetInk.primary else WidgetInk.secondary
        )
        Spacer(GlanceModifier.width(8.dp))
        // Takes the remaining width, so long titles truncate instead of pushing the trailing label
        // off the row.
        Column(GlanceModifier.defaultWeight()) {
            Text(
                row.title,
                style = ink(WidgetInk.primary, WidgetType.subheadline),
                maxLines = 1
            )
            // The local copy lets isNullOrEmpty smart-cast the value to a non-null String for the
            // Text call.
            val subjectTitle = row.subjectTitle
            if (!compact && !subjectTitle.isNullOrEmpty()) {
                Text(subjectTitle, style = ink(WidgetInk.secondary, WidgetType.caption2), maxLines = 1)
            }
        }
        Spacer(GlanceModifier.width(4.dp))
        // Uses the home_ strings for the visible label, while the spoken phrase above uses the
        // widget_ strings.
        Text(
            context.getString(if (row.overdue) R.string.home_overdue else R.string.home_today),
            style = ink(WidgetInk.secondary, WidgetType.caption2),
            maxLines = 1
        )
    }
}
