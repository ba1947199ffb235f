package work.starlings.android.keep

/**
 * Limits on the requested release window, in seconds.
 */
object KeepReleaseLimits {
    const val MIN_SECONDS = 60
    /**
     * 24 * 60 * 60 is 86,400 seconds; the default, 15 * 60, is 900.
     */
    const val MAX_SECONDS = 24 * 60 * 60
    const val DEFAULT_SECONDS = 15 * 60
}
