package work.starlings.android.widgets

import androidx.compose.ui.unit.sp

/**
 * Text sizes used by the widgets.
 */
internal object WidgetType {
    /**
     * Sizes are in sp, so the text follows the user's font scale.
     */
    val title = 28.sp
    val headline = 17.sp
    val subheadline = 15.sp
    val caption = 12.sp
    val caption2 = 11.sp
}
