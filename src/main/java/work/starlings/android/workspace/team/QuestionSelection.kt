/*
 * Works out a thread question's selected option ids after a tap, and which message answers a
 * question. Nothing is stored here: callers pass the current set in and keep the result.
 */
package work.starlings.android.workspace.team

import work.starlings.contracts.ThreadMessageWire
import work.starlings.contracts.ThreadQuestion
import work.starlings.contracts.ThreadQuestionMode
import work.starlings.contracts.ThreadQuestionOption

/** Pure selection rules for thread questions. */
internal object QuestionSelection {
    fun select(
        question: ThreadQuestion,
        current: Set<String>,
        optionId: String,
        selected: Boolean,
    ): Set<String> = when (question.mode) {
        // Single mode ignores `selected` and `current`, so any tap, even a repeat, leaves exactly
        // that one id.
        ThreadQuestionMode.SINGLE -> setOf(optionId)
        // Adding an id already present, or removing one that is absent, returns an equal set.
        ThreadQuestionMode.MULTIPLE -> if (selected) current + optionId else current - optionId
    }

    /** The selected ids kept in the options' original order. */
    fun submitted(question: ThreadQuestion, current: Set<String>): List<String> =
        question.options.map(ThreadQuestionOption::id).filter(current::contains)

    /**
     * The first matching message wins; null when none answers.
     */
    fun answer(questionId: String, messages: List<ThreadMessageWire>): ThreadMessageWire? =
        messages.firstOrNull { it.questionAnswer?.questionMessageId == questionId }
}
