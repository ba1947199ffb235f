package work.starlings.android.workspace

/**
 * Which member surfaces the workspace shows. These gates are presentation
 * only; the server is the authority.
 */
object SurfaceVisibility {
    fun isVisible(
        surface: MemberSurface,
        calendarSources: Boolean?,
        docs: Boolean,
    ): Boolean = when (surface) {
        MemberSurface.HOME, MemberSurface.WORK, MemberSurface.TEAM -> true
        MemberSurface.DOCS -> docs
        // null shows by default; only an explicit `false` hides it.
        MemberSurface.CALENDAR -> calendarSources != false
    }

    /** The visible surfaces, in declaration order. */
    fun visible(calendarSources: Boolean?, docs: Boolean): List<MemberSurface> = MemberSurface.entries
        .filter { isVisible(it, calendarSources, docs) }
}
