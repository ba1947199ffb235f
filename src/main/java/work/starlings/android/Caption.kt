package work.starlings.android

/** One live caption line. */
data class Caption(
    val id: String,
    val speaker: String,
    val text: String,
    val `final`: Boolean,
    val startsAtMs: Long,
)
