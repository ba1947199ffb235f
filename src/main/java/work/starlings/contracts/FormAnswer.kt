/*
 * Pairs one question with its answer as plain strings, serializable with kotlinx.serialization.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class FormAnswer(val question: String, val answer: String)
