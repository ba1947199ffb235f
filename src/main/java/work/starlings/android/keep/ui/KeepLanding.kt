package work.starlings.android.keep.ui

/** Where Keep opens: one project's vault, or the list of vaults. */
sealed interface KeepLanding {
    /** The vault of the project [projectId], named after the project. */
    data class Project(val projectId: String, val name: String) : KeepLanding

    data object Vaults : KeepLanding
}
