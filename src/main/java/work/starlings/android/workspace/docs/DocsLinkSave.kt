package work.starlings.android.workspace.docs

import java.net.URI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocsLinkSave(
    val url: String,
    @SerialName("canonical_url") val canonicalUrl: String,
    @SerialName("site_name") val siteName: String? = null,
    val description: String? = null,
    @SerialName("has_image") val hasImage: Boolean,
    @SerialName("image_count") val imageCount: Int? = null,
    @SerialName("first_image_id") val firstImageId: String? = null,
    @SerialName("fetch_status") val fetchStatus: String,
    @SerialName("fetch_error") val fetchError: String? = null,
    @SerialName("fetched_at") val fetchedAt: String? = null,
) {
    /**
     * Resolved site name — site_name when present, else the host of the canonical or original URL,
     * else the raw URL, with a leading "www." removed.
     */
    val site: String
        get() {
            // An empty site_name counts as absent.
            if (!siteName.isNullOrEmpty()) return siteName
            val h = hostOf(canonicalUrl) ?: hostOf(url) ?: url
            return h.removePrefix("www.")
        }

    private fun hostOf(value: String): String? =
        try {
            // host is null for a URI with no authority part, and malformed input throws; either
            // way the next candidate is tried.
            URI(value).host
        } catch (_: Throwable) {
            null
        }
}
