package work.starlings.android

import java.net.URI
import java.net.URLDecoder

/**
 * Parses `/room/:slug` share links, including an optional booking token path:
 * `/room/:slug/<token>`.
 *
 * A shared link carries the room [Parsed.slug] and, optionally, the opaque
 * [Parsed.bookingToken]. Parsing here keeps the deep-link logic testable without an Android
 * `Intent`.
 */
internal object RoomLink {
    /**
     * Matches `/room/<slug>` or `/room/<slug>/<token>`. The slug is 2 to 40 letters, digits or
     * hyphens; the token is any non-empty, non-slash run, trimmed and capped in [bookingToken].
     */
    private val path = Regex("^/room/([a-z0-9-]{2,40})(?:/([^/]+))?/?$", RegexOption.IGNORE_CASE)

    data class Parsed(val slug: String, val bookingToken: String?)

    /**
     * Parses a room link. Accepts:
     * - a full URL (`https://host.example/room/<slug>` or `.../<slug>/<token>`),
     * - a bare path (`/room/<slug>` or `/room/<slug>/<token>`), and
     * - tolerates a trailing slash, and query/fragment on a full URL (those are dropped, not matched).
     * Returns null when the path is not a room link at all.
     */
    fun parse(link: String): Parsed? {
        val trimmed = link.trim()
        // A full URL parses via java.net.URI; a bare `/room/...` path is matched directly.
        // URI.rawPath strips the query/fragment, so the regex never sees `?…`/`#…`, and it keeps
        // the raw percent-encoding so the token decodes once below. A malformed input degrades
        // to "not a room link" rather than throwing.
        val rawPath = if (trimmed.contains("://")) {
            // A URL whose path is absent or empty yields null or "" here, and either fails the
            // match below.
            runCatching { URI(trimmed).rawPath }.getOrNull() ?: return null
        } else {
            "/room/${trimmed.removePrefix("/").removePrefix("room/")}"
        }
        // A bare input without the room prefix, such as "team-sync", is also rebuilt as
        // "/room/team-sync" and matches.
        val m = path.matchEntire(rawPath) ?: return null
        // The pattern ignores case, so "Team-Sync" and "team-sync" name the same room.
        val slug = m.groupValues[1].lowercase()
        // The token group is "" when no token segment was present, which maps to null.
        val token = bookingToken(m.groupValues[2])
        return Parsed(slug = slug, bookingToken = token)
    }

    /**
     * The raw token segment, decoded once and trimmed, or null when absent/too long. '+' is left
     * literal (URLDecoder is a form-encoding decoder that would otherwise map '+' to space) by
     * pre-escaping it before decoding.
     */
    private fun bookingToken(raw: String): String? {
        if (raw.isEmpty()) return null
        // A malformed escape such as "%zz" throws, and the raw segment is kept undecoded;
        // "a+b%20c" becomes "a+b c".
        val decoded = runCatching { URLDecoder.decode(raw.replace("+", "%2B"), Charsets.UTF_8) }
            .getOrDefault(raw)
        val t = decoded.trim()
        // An over-long token yields null while the slug still parses.
        return t.takeIf { it.isNotEmpty() && it.length <= 128 }
    }
}
