package work.starlings.android.ui

/**
 * One choosable value in a menu: what it shows, whether it is the
 * current value, and what happens when the user picks it.
 *
 * A choice with nothing to run is a [header]: a heading over the choices after it. Callers name
 * the same things differently ([label], [selected], [checked], [onClick], [onSelect], and
 * [section], [topDivider], [clusterStart] for a choice that opens a new group); each alias feeds
 * the property of the first name.
 */
class MenuChoice(
    title: String = "",
    chosen: Boolean = false,
    onChoose: (() -> Unit)? = null,
    label: String = title,
    selected: Boolean = chosen,
    checked: Boolean = selected,
    onClick: (() -> Unit)? = onChoose,
    onSelect: (() -> Unit)? = onClick,
    header: Boolean = false,
    section: Boolean = header,
    topDivider: Boolean = section,
    clusterStart: Boolean = topDivider,
    startsGroup: Boolean = clusterStart,
    destructive: Boolean = false,
    run: (() -> Unit)? = onSelect,
) {
    val title: String = label
    val chosen: Boolean = checked
    val checked: Boolean = checked
    val onChoose: () -> Unit = run ?: {}
    val run: () -> Unit = run ?: {}
    val header: Boolean = run == null
    /** A rule is drawn above this choice unless it comes first. */
    val startsGroup: Boolean = startsGroup
    val danger: Boolean = destructive
}
