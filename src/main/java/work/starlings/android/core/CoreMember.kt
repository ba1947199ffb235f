package work.starlings.android.core

import kotlinx.serialization.Serializable

/**
 * An empty name or email counts as absent, so the label falls through.
 */
@Serializable
data class CoreMember(
    val id: String,
    val name: String? = null,
    val email: String? = null,
) {
    /** The most human label available: name, else email, else the id. */
    val displayLabel: String
        get() = name?.takeIf { it.isNotEmpty() } ?: email?.takeIf { it.isNotEmpty() } ?: id
}
