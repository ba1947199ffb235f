package work.starlings.android.core

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object CoreLinks {
    private val collectionGroups = mapOf(
        "organizations" to "subjects",
        "contacts" to "subjects",
        "leads" to "subjects",
        "projects" to "subjects",
        "milestones" to "tasks",
        "tasks" to "tasks",
        "goals" to "goals",
        "decisions" to "goals",
        "interactions" to "interactions",
        "offers" to "commercial",
        "licenses" to "commercial",
        "services" to "commercial",
        "policies" to "commercial",
    )

    /** Which scope group each collection requires. */
    fun getCollectionGroups(): Map<String, String> = collectionGroups

    /** Whether the granted scope set carries this collection's group. Null
     *  grants and collections without a group keep every link. */
    fun holds(collection: String, groups: List<String>?): Boolean {
        // Ungrouped collections, such as "events" from collection("event"), always pass.
        val required = collectionGroups[collection] ?: return true
        // An empty list keeps no grouped collection.
        return groups?.contains(required) ?: true
    }

    /** HTTPS origins are always accepted. Loopback HTTP is accepted only
     *  when debug is set; other plaintext origins are rejected. */
    fun acceptsOrigin(origin: String, debug: Boolean): Boolean {
        val url = origin.toHttpUrlOrNull() ?: return false
        if (url.isHttps) return true
        // Both bracketed and bare IPv6 loopback spellings are matched.
        return debug && url.host in setOf("localhost", "127.0.0.1", "[::1]", "::1")
    }

    fun dashboard(origin: String, collection: String, id: String): String =
        "${origin.trimEnd('/')}/dashboard/$collection/${segment(id)}"

    /**
     * The dummy https host only lets HttpUrl percent-encode a single segment. A slash in the id
     * becomes %2F, e.g. "a/b" gives "a%2Fb".
     */
    fun segment(value: String): String =
        HttpUrl.Builder().scheme("https").host("x").addPathSegment(value).build()
            .encodedPath.removePrefix("/")

    fun collection(kind: String): String? = when (kind) {
        "organization" -> "organizations"
        "project" -> "projects"
        "lead" -> "leads"
        "event" -> "events"
        else -> null
    }
}
