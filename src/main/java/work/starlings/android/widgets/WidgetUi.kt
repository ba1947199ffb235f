/*
 * Shared Glance building blocks for the agenda widgets. ink folds a color, size, weight and
 * alignment into one TextStyle, and widgetPanel gives a card that fills its space, with rounded
 * corners and inner padding. Glyph draws a drawable at a fixed size, tinted through a color filter
 * and without a content description. meetingGlyph returns the video icon whenever isVideo is true
 * and the place icon otherwise. WidgetHeader combines Glyph and ink into the title row.
 */
package work.starlings.android.widgets

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.Image
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import work.starlings.android.R

/** Text color and typography in one step. */
internal fun ink(
    color: Color,
    size: TextUnit,
    weight: FontWeight = FontWeight.Normal,
    align: TextAlign = TextAlign.Start,
) = TextStyle(
    color = ColorProvider(color),
    fontSize = size,
    fontWeight = weight,
    textAlign = align,
)

/** The rounded card surface. */
internal fun GlanceModifier.widgetPanel(): GlanceModifier =
    fillMaxSize().background(WidgetInk.panel).cornerRadius(16.dp).padding(14.dp)

/**
 * A tinted glyph. Drawables tint through ColorFilter.
 */
@Composable
internal fun Glyph(@DrawableRes res: Int, tint: Color, size: Dp = 12.dp) =
    Image(
        provider = ImageProvider(res),
        contentDescription = null,
        modifier = GlanceModifier.size(size),
        colorFilter = ColorFilter.tint(ColorProvider(tint)),
    )

/** Video join wins over a known place. */
internal fun meetingGlyph(isVideo: Boolean): Int =
    if (isVideo) R.drawable.widget_ic_video else R.drawable.widget_ic_place

/** The glyph-marked title shared across the agenda widgets. */
@Composable
internal fun WidgetHeader(
    @DrawableRes glyph: Int,
    label: String,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Children are centered vertically so the 12.dp glyph lines up with the caption text beside
    // it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Glyph(glyph, WidgetInk.accent)
        Spacer(GlanceModifier.width(4.dp))
        // The label is held to one line, so a long label is cut short instead of wrapping and
        // growing the header.
        Text(
            label,
            style = ink(WidgetInk.secondary, WidgetType.caption2, weight = FontWeight.Bold),
            maxLines = 1,
        )
        trailing?.let {
            // The weighted spacer takes all remaining width, which pushes the trailing content to
            // the row's end; with no trailing content, nothing follows the label.
            Spacer(GlanceModifier.defaultWeight())
            it()
        }
    }
}
