package work.starlings.android

import java.net.URI
import kotlin.coroutines.cancellation.CancellationException

/**
 * Decides which workspace, if any, owns a Starlings link handed to this app.
 */
object WorkspaceLinks {
    /** The answer to [resolve]. */
    sealed interface Resolution {
        /** The link belongs to the active workspace, or names no origin at all. */
        data object Active : Resolution
        /**
         * Another workspace that can be signed in to answered for the link's origin, and its web
         * origin differs from the active one.
         */
        data class Other(val workspace: StarlingsWorkspace) : Resolution
        /** No workspace that can be signed in to answered for the link's origin. */
        data object Unknown : Resolution
    }

    /** The scheme and host of [input], or null when it is not an absolute http(s) address. */
    fun origin(input: String): String? {
        // URI throws on malformed text, and runCatching turns that into null.
        val uri = runCatching { URI(input.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        // Input like "http:/path" parses with a null host, so it gets no origin.
        uri.host?.takeIf { it.isNotEmpty() } ?: return null
        return WorkspaceAddress.originOf(input.trim())
    }

    /**
     * Offline: whether [workspace] owns the origin of [input]. A link without an http(s)
     * origin counts as belonging to the active workspace.
     */
    fun isActive(
        input: String,
        workspace: StarlingsWorkspace = Workspaces.active,
        development: Boolean = false,
    ): Boolean {
        val passport = origin(input) ?: return true
        return workspace.owns(passport, development)
    }

    /**
     * Sorts a link into active, another registered workspace or unknown, looking the
     * origin up in [directory] when the active workspace does not own it.
     */
    suspend fun resolve(
        input: String,
        directory: WorkspaceDirectory,
        active: StarlingsWorkspace = Workspaces.active,
    ): Resolution {
        val passport = origin(input) ?: return Resolution.Active
        if (active.owns(passport)) return Resolution.Active
        // A lookup that throws (other than by cancellation) and one that returns a workspace that
        // cannot be signed in to both end as Unknown.
        val other = runCatching { directory.lookUp(passport) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()?.takeIf { it.canSignIn() }
            ?: return Resolution.Unknown
        // A looked-up workspace with the active web origin is the active workspace
        return if (other.webOrigin == active.webOrigin) Resolution.Active
        else Resolution.Other(other)
    }
}
