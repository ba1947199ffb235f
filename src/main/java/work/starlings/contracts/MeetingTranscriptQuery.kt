package work.starlings.contracts

/**
 * Query options for a meeting transcript request.
 *
 * Only non-null fields are emitted as query items.
 */
data class MeetingTranscriptQuery(
    val structured: Boolean? = null,
) {
    fun queryItems(): List<Pair<String, String>> = buildList {
        // Boolean.toString gives lowercase "true" or "false" as the query value.
        structured?.let { add("structured" to it.toString()) }
    }
}
