package work.starlings.android.ui

import androidx.compose.ui.unit.dp

/** Minimum heights and fixed sizes of the kit's controls. */
object StarlingsSize {
    val filled = 52.dp
    val bordered = 48.dp
    val compact = 34.dp
    val field = 48.dp
    val mediaButton = 64.dp
    val callControl = 60.dp
    val headerCircle = 36.dp
    val toggleWidth = 48.dp
    val toggleHeight = 28.dp
    /** The toggle's height less its 2 dp inset on each side. */
    val toggleThumb = 24.dp
}
