package work.starlings.contracts

/** Query parameters for an avatar request. */
data class AvatarQuery(
    val email: String,
    val v: String? = null,
) {
    fun queryItems(): List<Pair<String, String>> = buildList {
        add("email" to email)
        // Omitted entirely when null rather than sent with an empty value.
        v?.let { add("v" to it) }
    }
}
