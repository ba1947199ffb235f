package work.starlings.android

/**
 * Call-wide reactions. A reaction is published on the `reactions.v1` topic and carries an emoji
 * and nothing more.
 */
internal object Reactions {
    /** The wire topic. */
    const val TOPIC = "reactions.v1"

    /** The quick-react palette. */
    val palette: List<String> = listOf("👍", "❤️", "😂", "🎉")

    /**
     * Accessibility labels for [palette], keyed by the emoji so the label survives any reorder of
     * the palette.
     */
    val labels: Map<String, String> = mapOf(
        "👍" to "Thumbs up",
        "❤️" to "Heart",
        "😂" to "Laugh",
        "🎉" to "Celebrate",
    )

    /**
     * String-resource labels for [palette], so the accessibility text follows the active locale.
     * Keyed by the emoji so the label survives any reorder of the palette.
     */
    val labelResource: Map<String, Int> = mapOf(
        "👍" to R.string.reaction_thumbs_up,
        "❤️" to R.string.reaction_heart,
        "😂" to R.string.reaction_laugh,
        "🎉" to R.string.reaction_celebrate,
    )

    /** How long a reaction is drawn before it is no longer shown. */
    const val FLIGHT_MS: Long = 2_600

    /** Cap on reactions drawn at once. */
    const val MAX_ONSCREEN: Int = 40

    /** Minimum spacing between the reactions a single participant sends. */
    const val MIN_INTERVAL_MS: Long = 350

    /** Variation applied to [FLIGHT_MS]. */
    const val FLIGHT_JITTER_MS: Long = 600
}
