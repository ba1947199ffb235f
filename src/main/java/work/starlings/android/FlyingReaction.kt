package work.starlings.android

/** A live "flying" reaction emission. */
data class FlyingReaction(
    val key: Long,
    val emoji: String,
    val from: String,
    val startedAt: Long,
)
