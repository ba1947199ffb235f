/*
 * Maps a docs route string to one of four destinations and resolves a folder destination against
 * the loaded folder tree. A document path wins over any query; otherwise the query selects a
 * folder, then a new document, else the rail.
 */
package work.starlings.android.workspace.docs

import work.starlings.android.workspace.work.WorkRoute

sealed interface DocsRoute {
    data object Rail : DocsRoute
    data class Folder(val id: String) : DocsRoute
    data class Document(val id: String) : DocsRoute
    data object NewDocument : DocsRoute

    companion object {
        private val DOCUMENT_PATH = Regex("^/docs/document/([^/]+)/?$")

        fun parse(route: String): DocsRoute? {
            // The fragment is cut before the query, so "/docs#x?new=document" has no query and
            // parses to Rail.
            val path = route.substringBefore('#').substringBefore('?')
            val query = route.substringBefore('#').substringAfter('?', "")
            if (!path.equals("/docs", ignoreCase = true) && !path.startsWith("/docs/", ignoreCase = true)) {
                return null
            }
            // Unlike the prefix check, this match is case-sensitive, and an id that fails to
            // decode returns Rail instead of falling through to the query.
            DOCUMENT_PATH.find(path)?.let { match ->
                WorkRoute.decode(match.groupValues[1])?.let { return Document(it) } ?: return Rail
            }
            // Duplicate keys keep their last value.
            val params = query.split('&').filter(String::isNotEmpty).associate { item ->
                val key = WorkRoute.decode(item.substringBefore('='), plus = true).orEmpty()
                val value = WorkRoute.decode(item.substringAfter('=', ""), plus = true).orEmpty()
                key to value
            }
            // A folder param takes precedence over new=document.
            params["folder"]?.trim()?.takeIf(String::isNotEmpty)?.let { return Folder(it) }
            if (params["new"] == "document") return NewDocument
            return Rail
        }

        fun folder(route: Folder, tree: List<DocsFolder>): DocsSelection.Folder? {
            tree.firstOrNull { it.id == route.id }?.let { return DocsSelection.Folder(it.path, it.title) }
            // Path-like ids missing from the tree are titled by their last non-empty segment.
            return if (route.id.startsWith("/")) {
                DocsSelection.Folder(route.id, route.id.split('/').lastOrNull { it.isNotEmpty() } ?: route.id)
            } else {
                null
            }
        }
    }
}
