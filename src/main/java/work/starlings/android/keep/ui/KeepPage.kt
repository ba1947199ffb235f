package work.starlings.android.keep.ui

/**
 * The page being shown.
 *
 * Sealed: the set of pages is closed.
 */
sealed interface KeepPage {

    /** The settings page. */
    data object Settings : KeepPage

    /** A vault. */
    data class Vault(val id: String) : KeepPage

    /** An item inside a vault. */
    data class Item(val vaultId: String, val itemId: String) : KeepPage

    companion object {

        /** Write the page down as a single line. */
        fun encode(page: KeepPage): String = when (page) {
            is Vault -> "vault:${page.id}"
            is Item -> "item:${page.vaultId}:${page.itemId}"
            Settings -> "settings"
        }

        /** Read a page back from [encode]'s line; `null` if it isn't one. */
        fun decode(line: String): KeepPage? {
            // An id that contains ':' splits into extra parts and decodes to null, so
            // encode/decode only round-trip ids without ':'.
            val parts = line.split(':')
            return when {
                parts.size == 2 && parts[0] == "vault" -> Vault(parts[1])
                parts.size == 3 && parts[0] == "item" -> Item(parts[1], parts[2])
                // Settings must match the whole line, since it has no ':' parts.
                line == "settings" -> Settings
                else -> null
            }
        }
    }
}
