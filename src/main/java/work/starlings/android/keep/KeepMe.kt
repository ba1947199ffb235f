/*
 * Serializable record decoded from JSON; key falls back to null when absent, and coreWebOrigin is
 * read from the core_web_origin field.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeepMe(
    val email: String,
    val name: String,
    val enrolled: Boolean,
    val key: KeepStaffKey? = null,
    @SerialName("core_web_origin") val coreWebOrigin: String,
)
