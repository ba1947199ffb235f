/*
 * Serializable update request holding an optional interface language, null when omitted.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class LanguagePreferenceUpdate(
    val language: InterfaceLanguage? = null,
)
