package work.starlings.android.workspace.work

/** Creates an organization through the work store. */
internal class OrganizationCreate(private val store: WorkStore) : suspend (String) -> Pair<String, String> {
    /**
     * When passed to createRelation, the pair is read as id, then label.
     */
    override suspend fun invoke(name: String): Pair<String, String> = store.createOrganization(name)
}
