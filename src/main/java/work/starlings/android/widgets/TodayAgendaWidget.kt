package work.starlings.android.widgets

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

/** Home-screen widget showing today's agenda, in medium and large sizes. */
class TodayAgendaWidget : GlanceAppWidget() {

    /**
     * Glance renders the content for both sizes, and the host picks the one that fits.
     */
    override val sizeMode = SizeMode.Responsive(setOf(MEDIUM, LARGE))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { AgendaCard() }
    }

    companion object {
        val MEDIUM = DpSize(250.dp, 110.dp)
        /**
         * Same width as MEDIUM, with more than twice its height.
         */
        val LARGE = DpSize(250.dp, 250.dp)
    }
}
