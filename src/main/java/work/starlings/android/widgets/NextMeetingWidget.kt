package work.starlings.android.widgets

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

/** Home-screen widget showing the next meeting, in small and medium sizes. */
class NextMeetingWidget : GlanceAppWidget() {

    /**
     * Glance renders the content once for each listed size, and the host shows the best fit.
     */
    override val sizeMode = SizeMode.Responsive(setOf(SMALL, MEDIUM))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { MeetingCard() }
    }

    companion object {
        val SMALL = DpSize(110.dp, 110.dp)
        /**
         * Same height as SMALL. The sizes differ only in width.
         */
        val MEDIUM = DpSize(250.dp, 110.dp)
    }
}
