package work.starlings.android.api

/**
 * One route: the request line and its parts, plus `operation`, the phrase a failed request is
 * reported under, and `writes`, the snapshot writes the request makes.
 */
class Route<A> internal constructor(
    val method: String,
    val path: List<String>,
    val query: List<Pair<String, String>> = emptyList(),
    val body: String? = null,
    val answer: Answer<A>,
    val operation: String,
    val writes: List<SnapshotWrite> = emptyList(),
    val snapshotKey: String? = null,
    val timeoutSeconds: Double? = null,
    val origin: Boolean = false,
) {
    /** `METHOD /api/path`. */
    val signature: String get() = "$method /api/${path.joinToString("/")}"
}
