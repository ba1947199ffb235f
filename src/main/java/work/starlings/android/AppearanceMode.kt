package work.starlings.android

/** The user's appearance choice. */
enum class AppearanceMode(
    val raw: String,
) {
    AUTO("auto"),
    LIGHT("light"),
    DARK("dark"),
    ;

    /** Resolve dark/light against the system's current mode. */
    fun dark(systemDark: Boolean): Boolean =
        when (this) {
            AUTO -> systemDark
            LIGHT -> false
            DARK -> true
        }

    companion object {
        /** The default: dark. */
        val DEFAULT: AppearanceMode = DARK

        /**
         * A null or unknown stored value falls back to DEFAULT, which is DARK.
         */
        fun of(raw: String?): AppearanceMode = entries.firstOrNull { it.raw == raw } ?: DEFAULT
    }
}
