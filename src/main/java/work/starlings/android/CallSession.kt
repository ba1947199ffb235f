package work.starlings.android

/**
 * Wait between knock attempts: 5,000 ms is five seconds.
 */
private const val KNOCK_RETRY_MILLISECONDS = 5_000L
