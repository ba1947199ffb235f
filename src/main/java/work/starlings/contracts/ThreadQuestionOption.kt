/*
 * Serializable pair of id and label strings, encoded as a two-field object.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadQuestionOption(
    val id: String,
    val label: String,
)
