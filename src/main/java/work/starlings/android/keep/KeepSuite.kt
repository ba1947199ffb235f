package work.starlings.android.keep

/**
 * Constants of the Keep suite.
 */
internal object KeepSuite {
    /**
     * Current suite name; each KeepStaffKey also records its own suite string.
     */
    const val CURRENT = "keep-v1"

    /** PBKDF2 iteration count. */
    const val PBKDF2_ITERATIONS = 600_000

    /** Fixed prefix for PRF-wrap salt derivation. */
    const val PRF_SALT_LABEL = "keep.vendor.example/prf/v1"
}
