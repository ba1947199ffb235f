package work.starlings.android.ui

/**
 * One choosable value in a menu: what it shows, whether it is the
 * current value, and what happens when the user picks it.
 */
data class MenuChoice(
    val title: String,
    val chosen: Boolean,
    val onChoose: () -> Unit,
)
