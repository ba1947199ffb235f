package work.starlings.android.workspace.work

/** Contact search backed by the store. */
internal class ContactSearch(private val store: WorkStore) : suspend (String) -> List<Pair<String, String>> {
    /**
     * Passes the query through unchanged; results come straight from the store's contact search.
     */
    override suspend fun invoke(query: String) = store.searchContacts(query)
}
