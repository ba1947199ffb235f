package work.starlings.contracts

/** The link a preview is asked for. */
data class LinkPreviewQuery(
    val url: String,
) {
    fun queryItems(): List<Pair<String, String>> = listOf("url" to url)
}
