/*
 * Groups question-answer pairs under a title; serialization nests each FormAnswer, which is also
 * @Serializable.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class FormAnswerSection(val title: String, val answers: List<FormAnswer>)
