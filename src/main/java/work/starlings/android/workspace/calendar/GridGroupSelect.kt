package work.starlings.android.workspace.calendar

import work.starlings.android.CalGroup

// Click handler that selects one event group of the month grid.
private class GridGroupSelect(
    private val onSelect: (CalGroup) -> Unit,
    private val group: CalGroup,
) : () -> Unit {
    /**
     * Selects the group fixed at construction, not one looked up on click.
     */
    override fun invoke() {
        onSelect(group)
    }
}
