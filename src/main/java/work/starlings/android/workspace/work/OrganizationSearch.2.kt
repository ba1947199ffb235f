package work.starlings.android.workspace.work

/** Organization search backed by the store. */
internal class OrganizationSearch(private val store: WorkStore) : suspend (String) -> List<Pair<String, String>> {
    /**
     * The query goes to the store as typed, with no trimming or length check.
     */
    override suspend fun invoke(query: String) = store.searchOrganizations(query)
}
