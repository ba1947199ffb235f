package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Singular and plural names for a kind.
 *
 * @property singular name of a single instance
 * @property plural name for several instances
 */
@Serializable
data class KindName(
    val singular: String,
    val plural: String
)
