package work.starlings.android.keep

/**
 * A raw symmetric key's bytes. toString is suppressed so the key is never
 * logged.
 */
public class KeepSymmetricKey internal constructor(internal val bytes: ByteArray) {
    /**
     * Fixed text with no byte content, so string interpolation cannot expose the key.
     */
    override fun toString(): String = "KeepSymmetricKey(…)"
}
