/*
 * Holds one workspace's web and API origins, display name and optional host and domain lists, plus
 * a fixed built-in instance. Derived properties fall back to built-in defaults whenever the record
 * shares an origin with that instance. owns passes the given origin and every known host through
 * the same normalization before testing membership. scopedKey leaves keys bare for the built-in
 * workspace and suffixes the web origin for all others.
 */
package work.starlings.android

import kotlinx.serialization.Serializable

@Serializable
data class StarlingsWorkspace(
    val webOrigin: String,
    val apiOrigin: String,
    val name: String,
    val markUrl: String? = null,
    val publicWebOrigin: String? = null,
    val linkHosts: List<String>? = null,
    val domains: List<String>? = null,
) {
    companion object {
        val builtIn = StarlingsWorkspace(
            "https://workspace.example",
            "https://workspace.example",
            "Home",
            publicWebOrigin = "https://workspace.example",
        )

        // In development, loopback host spellings are folded onto 127.0.0.1 so they compare equal.
        private fun comparable(value: String, development: Boolean): String? {
            val origin = WorkspaceAddress.originOf(value) ?: return null
            if (!development) return origin
            for (host in listOf("://localhost", "://[::1]")) {
                if (origin.contains(host)) return origin.replace(host, "://127.0.0.1")
            }
            return origin
        }
    }

    /**
     * OR, not AND: a record sharing either origin with builtIn counts as built-in.
     */
    val isBuiltIn: Boolean
        get() = webOrigin == builtIn.webOrigin || apiOrigin == builtIn.apiOrigin

    val publicOrigin: String
        get() = publicWebOrigin ?: if (isBuiltIn) "https://workspace.example" else webOrigin

    val address: String
        get() = AppEnvironment.address(webOrigin)

    /**
     * A blank name yields "?", since trimming leaves no first character.
     */
    val initial: String
        get() = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"

    /**
     * An explicit list wins even when empty; only null falls back to the built-in identity
     * domains.
     */
    val resolvedDomains: List<String>
        get() = domains ?: if (isBuiltIn) Contracts.identityDomains else emptyList()

    fun canSignIn(development: Boolean = false): Boolean =
        isBuiltIn || (WorkspaceAddress.origin(webOrigin, development) != null && WorkspaceAddress.origin(apiOrigin, development) != null)

    /**
     * An email takes precedence over the signed-out label when both are given.
     */
    fun rowDetail(email: String?, signedOut: String? = null): String = when {
        email != null -> "$address · $email"
        signedOut != null -> "$address · $signedOut"
        else -> address
    }

    fun owns(origin: String, development: Boolean = false): Boolean {
        // An origin that cannot be normalized is never owned.
        val comparableOrigin = comparable(origin, development) ?: return false
        val hosts = listOf(webOrigin, apiOrigin) + (linkHosts ?: emptyList()) +
            if (isBuiltIn) listOf("https://workspace.example", "https://workspace.example") else emptyList()
        // Hosts that fail normalization are dropped rather than failing the whole check.
        return hosts.mapNotNull { comparable(it, development) }.contains(comparableOrigin)
    }

    fun scopedKey(name: String): String = if (isBuiltIn) name else "$name@$webOrigin"
}
