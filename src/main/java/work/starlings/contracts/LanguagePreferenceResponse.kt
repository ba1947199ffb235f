/*
 * Language preference payload; both fields default to null when absent, and updatedAt uses the key
 * updated_at.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanguagePreferenceResponse(
    val language: InterfaceLanguage? = null,
    @SerialName("updated_at")
    val updatedAt: Long? = null,
)
