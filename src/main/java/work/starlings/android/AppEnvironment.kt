package work.starlings.android

import java.net.URI

import kotlin.collections.joinToString
import kotlin.text.split

/** Where the shell points and what workspace it works with. */
object AppEnvironment {
    /**
     * "Production" for the production hosts; "Local" for localhost / 127.0.0.1; any other host as
     * itself, and "Unknown Server" when the origin has no host.
     */
    fun name(origin: String): String {
        // A malformed origin or one without a host falls back to "Unknown Server".
        val host = runCatching { URI(origin).host }.getOrNull() ?: return capitalized("unknown server")
        return capitalized(
            when (host.lowercase()) {
                "web.example", "app.example" -> "production"
                "localhost", "127.0.0.1" -> "local"
                else -> host.lowercase()
            },
        )
    }

    /** The bare host (plus port) the switch points at, without the scheme. */
    fun address(origin: String): String {
        val uri = runCatching { URI(origin) }.getOrNull()
        // An unparseable or hostless origin is returned unchanged.
        val host = uri?.host ?: return origin
        return if (uri.port > 0) "$host:${uri.port}" else host
    }

    /** The name of the active workspace. */
    val WORKSPACE_NAME: String get() = Workspaces.active.name

    /**
     * Each space-separated word is lowercased, then its first letter raised: "unknown server"
     * becomes "Unknown Server".
     */
    fun capitalized(s: String): String =
        s.split(" ").joinToString(" ") { word ->
            val lower = word.lowercase()
            lower.replaceFirstChar { it.uppercaseChar() }
        }
}
