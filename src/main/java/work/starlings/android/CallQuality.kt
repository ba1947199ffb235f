package work.starlings.android

/**
 * Call-path health, from no measurement through lost to excellent.
 */
enum class CallQuality {
    UNKNOWN, LOST, POOR, GOOD, EXCELLENT;

    /** True for the states that mean the audio is degraded or gone right now. */
    val isWeak: Boolean get() = this == POOR || this == LOST

    /** 0–1 signal strength for a signal-bars meter. UNKNOWN draws as no signal. */
    val signal: Double
        get() = when (this) {
            EXCELLENT -> 1.0
            // With the default 4 bars, GOOD lights 2 (3/4 = 0.75 exceeds 0.67), POOR lights 1, and
            // EXCELLENT lights 4. The 1e-9 slack keeps exact thresholds lit.
            GOOD -> 0.67
            POOR -> 1.0 / 3
            UNKNOWN, LOST -> 0.0
        }

    /** Bars lit out of [bars] for [signal]. */
    fun litBars(bars: Int = 4): Int =
        (1..bars).count { it.toDouble() / bars <= signal + 1e-9 }

    /**
     * A null or unrecognised name maps to UNKNOWN, never an exception.
     */
    companion object {
        /** Parses an enum name case-insensitively; anything unknown is UNKNOWN. */
        fun from(name: String?): CallQuality =
            when (name?.uppercase()) {
                "EXCELLENT" -> EXCELLENT
                "GOOD" -> GOOD
                "POOR" -> POOR
                "LOST" -> LOST
                else -> UNKNOWN
            }
    }
}
