/*
 * Avatar lookup parameters flattened into ordered name-value query pairs, url always first.
 */
package work.starlings.contracts

data class CrmAvatarQuery(
    val url: String,
    val size: Long? = null,
) {
    fun queryItems(): List<Pair<String, String>> = buildList {
        add("url" to url)
        // A null size adds no pair; size 128 adds ("size", "128").
        size?.let { add("size" to it.toString()) }
    }
}
