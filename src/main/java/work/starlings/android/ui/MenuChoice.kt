package work.starlings.android.ui

/**
 * One choosable value in a menu: what it shows, whether it is the
 * current value, and what happens when the user picks it.
 *
 * [selected] and [onSelect] are the names some callers give [chosen] and [onChoose]; menus read
 * those two.
 */
data class MenuChoice(
    val title: String,
    val chosen: Boolean = false,
    val onChoose: () -> Unit = {},
    val selected: Boolean = chosen,
    val onSelect: () -> Unit = onChoose,
)
