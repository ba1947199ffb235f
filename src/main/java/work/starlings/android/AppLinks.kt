package work.starlings.android

import java.net.URI
import java.net.URLDecoder

import work.starlings.android.workspace.home.HomeLinks

/**
 * Resolves a handed-in link (an intent view or a notification tap) to somewhere the shell can go.
 *
 * Links under the app's own schemes are resolved to paths inside the shell; ordinary `http` and
 * `https` links are handed on unchanged; anything else is ignored.
 */
object AppLinks {
    /** What a handed-in link resolved to. */
    sealed interface Route {
        /** Navigate to a path inside the open workspace. */
        data class Path(val path: String) : Route

        /** Hand the link on to be opened outside the shell. */
        data class Link(val link: String) : Route

        /** Drop it without taking the app anywhere. */
        data object Ignore : Route
    }

    /** Schemes that are this app's own, so resolved here rather than handed on. */
    val schemes = setOf("starlings", "meet")

    fun route(link: String): Route {
        val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return Route.Ignore
        val scheme = uri.scheme?.lowercase() ?: return Route.Ignore
        // Only http, https and the app's own schemes pass; a link with no scheme is ignored.
        if (scheme != "http" && scheme != "https" && scheme !in schemes) return Route.Ignore
        // The untrimmed original is handed on, not the parsed form.
        if (scheme !in schemes) return Route.Link(link)

        val segments =
            uri.rawPath.orEmpty().split('/')
                .filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it, "UTF-8") }
        // The host names the area. For "event" the remaining segments are rejoined with "/" as one
        // id, and no segments means Ignore.
        return when (uri.host?.lowercase()) {
            "work" ->
                when {
                    segments.size >= 2 && segments[0] == "task" ->
                        Route.Path(HomeLinks.task(segments[1]))
                    segments.size >= 3 && segments[0] == "subject" ->
                        Route.Path(HomeLinks.subject(segments[1], segments[2], listOf("pane" to "tasks")))
                    else -> Route.Path("/work")
                }
            "event" ->
                segments.joinToString("/").takeIf { it.isNotEmpty() }
                    ?.let { Route.Path(HomeLinks.event(it)) } ?: Route.Ignore
            "calendar" -> Route.Path("/calendar")
            // Anything else under an app scheme is not something the shell knows: hand the
            // original link on.
            else -> Route.Link(link)
        }
    }
}
