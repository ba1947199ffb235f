package work.starlings.android.workspace.calendar

// Orders layer items by their start time.
class CalendarStoreFetchLayersComparator : Comparator<CalendarLayerItem> {
    /**
     * Equal starts compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: CalendarLayerItem, b: CalendarLayerItem) =
        compareValues(a.start, b.start)
}
