package work.starlings.android.workspace.work

/** Searches contacts through the work store. */
internal class ContactSearch(private val store: WorkStore) : suspend (String) -> List<Pair<String, String>> {
    /**
     * Returns the store's results as they are, with no filtering here.
     */
    override suspend fun invoke(query: String): List<Pair<String, String>> = store.searchContacts(query)
}
