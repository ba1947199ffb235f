package work.starlings.android.ui

import androidx.compose.ui.unit.dp

/** Corner radii: fields and list panels, buttons and tiles, cards. */
object StarlingsRadius {
    val field = 12.dp
    val control = 14.dp
    val card = 18.dp
}
