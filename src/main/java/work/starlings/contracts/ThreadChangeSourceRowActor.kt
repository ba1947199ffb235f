/*
 * Actor of a thread change: email is required, while a missing name decodes as null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class ThreadChangeSourceRowActor(
    val name: String? = null,
    public val email: String,
)
