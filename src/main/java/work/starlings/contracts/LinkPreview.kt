package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a linked page says about itself. */
@Serializable
data class LinkPreview(
    val url: String,
    val title: String? = null,
    val description: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("image_alt") val imageAlt: String? = null,
    @SerialName("site_name") val siteName: String? = null,
    /** The link's host, shown when the page names no site. */
    val domain: String = "",
)
