package work.starlings.android.workspace.work

/**
 * run defaults to a no-op, so an entry can be built without an action.
 */
class MenuChoice(
    val title: String,
    val checked: Boolean = false,
    val startsGroup: Boolean = false,
    val danger: Boolean = false,
    val header: Boolean = false,
    val run: () -> Unit = {},
)
