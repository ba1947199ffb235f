package work.starlings.android.api

/**
 * One route: the request line and its parts, plus `operation`, the phrase a failed request is
 * reported under, and `writes`, the snapshot writes the request makes.
 */
class Route<A> internal constructor(
    val method: String,
    path: List<String>? = null,
    query: List<Pair<String, String?>> = emptyList(),
    val body: String? = null,
    answer: Answer<A>? = null,
    operation: String? = null,
    writes: List<SnapshotWrite> = emptyList(),
    snapshotKey: String? = null,
    timeoutSeconds: Double? = null,
    val origin: Boolean = false,
    // The other names the route tables give the same parts.
    segments: List<String>? = null, pathSegments: List<String>? = null, paths: List<String>? = null,
    queryItems: List<Pair<String, String?>> = emptyList(),
    answering: Answer<A>? = null,
    failure: String? = null, error: String? = null, errorLabel: String? = null, failureMessage: String? = null,
    invalidates: List<SnapshotWrite> = emptyList(), reconcile: List<SnapshotWrite> = emptyList(),
    snapshotInvalidations: List<SnapshotWrite> = emptyList(), snapshotWrites: List<SnapshotWrite> = emptyList(),
    ledger: List<SnapshotWrite> = emptyList(),
    requested: String? = null, key: String? = null, sessionTag: String? = null,
    timeout: Double? = null, requestTimeoutSeconds: Double? = null, timeoutS: Double? = null,
    /** The request may ask the user something (the avatar routes). */
    val mayPrompt: Boolean = false,
    /** A failure need not be shown (sending help). */
    val bestEffort: Boolean = false,
    /** The request body is bytes, which only TeamMedia sends. */
    val diskBodied: Boolean = false,
    val binaryRequest: Boolean = false,
) {
    val path: List<String> = requireNotNull(path ?: segments ?: pathSegments ?: paths)
    val query: List<Pair<String, String?>> = query + queryItems
    val answer: Answer<A> = requireNotNull(answer ?: answering)
    val operation: String = requireNotNull(operation ?: failure ?: error ?: errorLabel ?: failureMessage)
    val writes: List<SnapshotWrite> = writes + invalidates + reconcile + snapshotInvalidations + snapshotWrites + ledger
    val snapshotKey: String? = snapshotKey ?: requested ?: key ?: sessionTag
    val timeoutSeconds: Double? = timeoutSeconds ?: timeout ?: requestTimeoutSeconds ?: timeoutS

    /** `METHOD /api/path`. */
    val signature: String get() = "$method /api/${path.joinToString("/")}"
}
