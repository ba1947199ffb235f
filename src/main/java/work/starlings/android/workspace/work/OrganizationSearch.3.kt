package work.starlings.android.workspace.work

/**
 * Suspend callable passing each query unchanged to store.searchOrganizations.
 */
private class OrganizationSearch(
    private val store: WorkStore
) : suspend (String) -> List<Pair<String, String>> {
    override suspend fun invoke(query: String): List<Pair<String, String>> {
        return store.searchOrganizations(query)
    }
}
