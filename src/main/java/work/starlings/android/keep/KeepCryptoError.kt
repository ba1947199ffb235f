/*
 * Wraps one of four failure kinds in an exception whose message is that kind's fixed text.
 */
package work.starlings.android.keep

class KeepCryptoError(val kind: Kind) : Exception(kind.message) {
    enum class Kind(val message: String) {
        BAD_ENCODING("Malformed data."),
        BAD_KEY("Malformed key."),
        CANNOT_OPEN("Could not open: wrong key or tampered data."),
        ITERATIONS_BELOW_FLOOR("PBKDF2 iterations below the floor."),
    }
}
