package work.starlings.contracts

/**
 * Query identifying a favorite target by kind and reference.
 * [queryItems] yields its parameters as name/value pairs.
 */
public data class FavoriteTargetQuery(
    val kind: FavoriteTargetQueryKind,
    val targetRef: String,
) {
    /**
     * Always two pairs, kind first, even when targetRef is empty.
     */
    public fun queryItems(): List<Pair<String, String>> = buildList {
        add("kind" to kind.value)
        add("target_ref" to targetRef)
    }
}
