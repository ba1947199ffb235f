package work.starlings.android.widgets

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class TodayWorkWidget : GlanceAppWidget() {
    companion object {
        /**
         * Glance renders once per listed size and shows the largest that fits. These two differ
         * only in width.
         */
        val SMALL = DpSize(110.dp, 110.dp)
        val MEDIUM = DpSize(250.dp, 110.dp)
    }

    // One widget serves both sizes; the layout adapts.
    override val sizeMode = SizeMode.Responsive(setOf(SMALL, MEDIUM))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { TodayWorkContent() }
    }
}
