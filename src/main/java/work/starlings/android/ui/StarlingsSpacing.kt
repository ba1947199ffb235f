package work.starlings.android.ui

import androidx.compose.ui.unit.dp

/** Gaps and insets shared by screens, sections, fields and cards. */
object StarlingsSpacing {
    /** Inset of a screen's content from its edges. */
    val screen = 20.dp
    /** Inset of a screen whose content is centred, such as a waiting or ended screen. */
    val screenCentred = 32.dp
    val section = 24.dp
    val stack = 16.dp
    val fields = 12.dp
    /** Between a title and the line under it. */
    val titleGap = 6.dp
    /** Inset of the text inside a field. */
    val fieldInset = 14.dp
    val card = 16.dp
}
