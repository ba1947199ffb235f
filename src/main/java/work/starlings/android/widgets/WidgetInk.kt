package work.starlings.android.widgets

import androidx.compose.ui.graphics.Color
import work.starlings.android.StarlingsTokens

/**
 * The widget's colours, read from [StarlingsTokens] by token name.
 */
internal object WidgetInk {
    /**
     * Each colour is read once, when this object is first used, not on every draw.
     */
    val panel: Color = StarlingsTokens.color("panel", true)
    val primary: Color = StarlingsTokens.color("ink", true)
    val secondary: Color = StarlingsTokens.color("inkMuted", true)
    val accent: Color = StarlingsTokens.color("accentMark", true)
}
