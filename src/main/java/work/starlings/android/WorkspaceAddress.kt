package work.starlings.android

import java.net.URI

/** Reads workspace addresses: what a user types, and the origin of a URL. */
object WorkspaceAddress {
    /** Hosts that name this machine; plain http is allowed for them alone outside development. */
    private val loopback = setOf("127.0.0.1", "localhost", "[::1]")

    /**
     * The origin a typed address names, or null when it names none. A bare name gets the
     * workspace host suffix and an address without a scheme gets https; http passes only for a
     * loopback host, or for any host in [development].
     */
    fun origin(input: String, development: Boolean = false): String? {
        val typed = input.trim()
        if (typed.isEmpty()) return null
        val url = when {
            "://" in typed -> typed
            "." !in typed && ":" !in typed && "/" !in typed -> "https://$typed.${Contracts.WORKSPACE_HOST_SUFFIX}"
            else -> "https://$typed"
        }
        val origin = originOf(url) ?: return null
        val plain = origin.startsWith("http://")
        return origin.takeIf { !plain || development || URI(origin).host in loopback }
    }

    /** `scheme://host[:port]` of an http(s) [url], lowercased and without a default port. */
    fun originOf(url: String): String? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()?.takeIf { it == "http" || it == "https" } ?: return null
        val host = uri.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val port = uri.port.takeIf { it != -1 && it != if (scheme == "https") 443 else 80 }
        return "$scheme://$host" + (port?.let { ":$it" } ?: "")
    }
}
