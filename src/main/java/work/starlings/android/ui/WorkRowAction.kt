package work.starlings.android.ui

/**
 * One entry of a row's menu ([WorkRowMenu]) or a swipe's second gesture ([WorkSwipeRow]): its
 * title, whether it destroys something, whether it opens a new section of the menu, whether it is
 * only a heading over the entries after it, and what it runs.
 *
 * Callers name the same things differently ([label], [destructive], [isBaseline], [isSeparator],
 * [onClick]); each alias feeds the property of the first name. [context] and [inMenu] say at the
 * call that the action belongs to the menu, where every row action shows.
 */
class WorkRowAction(
    title: String = "",
    danger: Boolean = false,
    section: Boolean = false,
    header: Boolean = false,
    run: () -> Unit = {},
    label: String = title,
    destructive: Boolean = danger,
    isBaseline: Boolean = section,
    isSeparator: Boolean = header,
    @Suppress("UNUSED_PARAMETER") context: Boolean = false,
    @Suppress("UNUSED_PARAMETER") inMenu: Boolean = false,
    onClick: () -> Unit = run,
    action: () -> Unit = onClick,
) {
    val title: String = label
    val danger: Boolean = destructive
    /** Starts a new section of the menu: a rule is drawn above it unless it comes first. */
    val section: Boolean = isBaseline
    /** A heading row that runs nothing. */
    val header: Boolean = isSeparator
    val run: () -> Unit = action
}
